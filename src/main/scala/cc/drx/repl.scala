/*
 * Builds compiler settings for an embedded REPL and launches it. mkSettings reads the current call
 * stack to tell whether it runs under sbt or the sbt launcher, derives a classpath from the class
 * loader plus Scala jars beside a scala-2.x boot directory, and turns on strict compiler flags.
 * main passes these to DrxILoop with a colored prompt and an import prelude, while apply returns a
 * DrxIMain for use from code.
 */
package cc.drx
// usage:
//    run -v
//
object Repl {
  private
  def mkSettings(isVerbose:Boolean=false):tools.nsc.Settings = {
    ///////////////////////////////// CLASSPATH
    val traceClasses:Array[String] = (new Exception()).getStackTrace.map(_.getClassName)
    // A fresh stack trace shows the caller: sbt.Run under sbt's run task, xsbt.boot.Boot under the
    // launcher.
    val isSBT                      = traceClasses.contains("sbt.Run")
    val isLauncher                 = traceClasses.contains("xsbt.boot.Boot")
    val loaderClasspath:Classpath  = Classpath.local()
    // scala library and compiler jars located next to a scala-2.x boot path
    val scalaClasspath:Classpath   = {
      val bootPathPat = """/(scala-2\.[^/]+)/.*""".r
      def alreadyContains(name:String) = loaderClasspath.files.exists(_.file.name == name)
      val scalaPaths = for { // repackage found scala compiler files as classpath string :-(
        // Only the first loader path containing /scala-2.x/ is used; e.g.
        // /boot/scala-2.12.8/lib/a.jar becomes /boot/scala-2.12.8/lib/jline.jar and so on,
        // skipping jars already present.
        path  <- loaderClasspath.files.map(_.file.unixPath).find( bootPathPat.existsMatch(_) ).toList
        fname <- List("jline.jar","scala-library.jar","scala-compiler.jar")
        if !alreadyContains(fname)
      } yield bootPathPat.replaceAllIn(path, s"/$$1/lib/$fname")
      Classpath(scalaPaths.map(path => File(path)))
    }
    // Under sbt only the found Scala jars are injected; otherwise the loader's entries follow
    // them.
    val classpath:Classpath = if (isSBT) scalaClasspath else scalaClasspath ++ loaderClasspath

    ///////////////////////////////// SETTINGS
    System.setProperty("scala.color","true")
    val settings = new tools.nsc.Settings()
    settings.Yreplsync.value             = true
    // With -Xfatal-warnings any warning in typed input fails that line's compilation.
    settings.processArgumentString("-unchecked -deprecation -feature -Xfatal-warnings -Ywarn-value-discard -encoding UTF-8") // also see scalac -help -X -Y
    settings.classpath.value = classpath.toString()
    // Outside sbt and the launcher the JVM's own classpath is handed to the compiler too.
    settings.usejavacp.value = {
      !isSBT && !isLauncher
    }
    if (isVerbose) {
      println("#-- class trace")
      traceClasses foreach println
      println(s"#-- settings")
      println(s"isSBT:${isSBT}")
      println(s"isLauncher:${isLauncher}")
      println(s"settings.usejavacp:${settings.usejavacp}")
      println(s"settings:${settings}")
      println(s"#-- injected classpath:")
      println(classpath.nice())
    }
    settings
  }

  def apply() = new DrxIMain(mkSettings())

  def main(args:Array[String]):Unit = {
    val isVerbose = args.contains("-v")
    val settings = mkSettings(isVerbose)
    val loop = new DrxILoop(settings
      ,prompt  = "scala> ".ansi(fg = Color.Pink)
      ,welcome = Some(s"Welcome to cc.drx.Repl, a scala repl with default inputs and launcher support (scala:${new Version(OS.scalaVersion)} java:${new Version(OS.javaVersion)})")
      ,prelude = Some("import cc.drx._")
      ,isVerbose = isVerbose
      )
    loop.launch
    println("Done.")
  }
}
