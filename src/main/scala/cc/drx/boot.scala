/*
 * Starts applications through the sbt launcher, selected by a key looked up in a kson boot
 * configuration. `Boot.run` takes the first argument as the key and the rest as arguments. `find`
 * resolves the key's scoped context into an `AppConf`, whose `run` either executes a shell command
 * or returns a `Reboot` for the launcher to start. With fork or debug set, the main class becomes
 * `BootFork` or `BootInfo`; these read the real main from their first argument and build a `java
 * -cp` command from the launcher's classpath. `BootConsole` repeats this per typed line until an
 * exit word or a reboot.
 */
package cc.drx
import org.fusesource.jansi.AnsiConsole
import xsbti.{ApplicationID, AppConfiguration, AppMain, CrossValue, MainResult, Reboot}

object BootSbt {
  def main(args: Array[String]): Unit = {
    xsbt.boot.Boot.main(args)
  }
}

object Boot {

  /**
   * Carries a process exit code back to the launcher as its `MainResult`.
   */
  class Exit(val code: Int) extends xsbti.Exit

  def pp(width: Int, key: String, value: String): Unit = println(ppLine(width, key, value))
  /**
   * Colours the key blue and a colon yellow, then appends the value with no separating space.
   */
  def ppLine(width: Int, key: String, value: String): String = s"${Color.Blue.ansi(key)}${Color.Yellow.ansi(":")}$value"

  def classpathFrom(conf: AppConfiguration): Classpath = classpathFrom(conf.provider)
  /**
   * Concatenates the Scala jars, then the app's main classpath, then the system classpath, in that
   * order.
   */
  def classpathFrom(provider: xsbti.AppProvider): Classpath = {
    val scala = provider.scalaProvider
    val cpScala = Classpath(scala.jars().map(f => File(f)))
    val cpBoot = Classpath(provider.mainClasspath().map(f => File(f)))
    val cpLauncher = Classpath.system
    cpScala ++ cpBoot ++ cpLauncher
  }

  /**
   * Maps the key's config values onto the launcher's `ApplicationID`; `cross` defaults to
   * "Disabled" and `scala` to "auto".
   */
  case class AppId(org: String,
    prj: String, ver: String,
    main: String,
    cross: String = "Disabled",
    extra: List[String] = Nil,
    cp: Classpath = Classpath(),
    scala: String = "auto",
    ctx: StringMap,
  ) extends ApplicationID {

    /* ApplicationID interface implementation */
    def classpathExtra() = cp.cp.map(_.file).toArray
    def mainComponents() = extra.toArray
    def groupID() = org
    def name() = prj
    def version() = ver
    def mainClass() = main
    def crossVersioned(): Boolean =   crossVersionedValue != CrossValue.Disabled
    private def isCross = crossVersionedValue != CrossValue.Disabled
    /**
     * The name is trimmed, lowercased and capitalized, so " BINARY " becomes "Binary"; the Java
     * enum `valueOf` throws for any name that is not a constant.
     */
    def crossVersionedValue() = CrossValue.valueOf(cross.trim.toLowerCase.capitalize)
    /* END - ApplicationID interface implementation */

    override def toString(): String = {
      val header = s"$prj ($ver) from $org using main:$main"
      val os = List(
        if (isCross) Some(s"cross: $crossVersionedValue") else None,
        if (cp.cp.nonEmpty)  Some(s"cp: $cp") else None,
        if (extra.nonEmpty)  Some(s"extra: ${extra.mkString(";")}") else None,
        if (scala != "auto") Some(s"scala: $scala") else None,
      )
      // Each present option goes on its own line indented three spaces, and `flatten` drops the
      // absent ones.
      header+os.flatten.map(x=>"\n   " + x).mkString("")
    }
  }

  case class AppConf(appId: AppId, args: Array[String], base: File) {
    override def toString(): String = s"AppConf(appId:${appId} args:${args.mkString(" ")} base:${base})"

    /**
     * For lang "shell", main and args run as one command in `base`, blocking up to a year, and
     * `Exit(0)` is returned whatever the command did. For any other lang, a `Reboot` tells the
     * launcher to start `appId` with these args, base directory and scala version.
     */
    def run: MainResult = {
      appId.ctx.getString("lang") match {
        case Some("shell") =>
          val shell = Shell((appId.main +: args).toSeq, base)
          println(shell)
          shell.run(Implicit.ec).blockWithoutWarning(1.yr)
          new Exit(0)
        case _ =>
          new Reboot {
            def arguments      =   args
            def baseDirectory  =   base.file
            def scalaVersion   =   appId.scala
            def app: Boot.AppId = appId
          }
      }
    }

  }

  /**
   * Names the fallback config key `ver.<javaVer>`, used when a context has no plain `ver`.
   */
  private val javaVer = "java" + OS.java8.getOrElse("8", "7")
  private val scopes = List("scala", "java", "sbt")

  /**
   * Expects the real main class as its first argument, which `find` prepends in fork and debug
   * mode; with no arguments it falls back to the launcher's own main class.
   */
  class ForkConf(val conf: AppConfiguration) {
    val cp = Boot.classpathFrom(conf)
    val thisArgs = conf.arguments()
    val thisMain = conf.provider.id.mainClass
    val main = thisArgs.headOption.getOrElse(thisMain)
    val base = File(conf.baseDirectory)
    val args = thisArgs.drop(1)
    val shell = Shell(List("java", "-cp", cp.toString, main) ++ args)
    override def toString(): String = {
      List(
        ppLine(20, "BaseDirectory:", base.path),
        ppLine(20, "Args:", args.mkString(" ")),
        ppLine(20, "Main:", main),
        ppLine(20, "Classpath:", "...\n" + cp.nice().indent(3))
      ).mkString("\n")
    }
  }

  /* Find the keys in the boot config */
  def find(conf: AppConfiguration, key: String, args: Array[String]): Option[AppConf] = Timer("find boot config") {

    val base = File(conf.baseDirectory)
    val launchedScala = conf.provider.scalaProvider.version
    val cpBoot = classpathFrom(conf)
    println("Welcome to drx-boot. " + Color.Grey.ansi("A context dependent launcher/build-tool/boot-loader."))
    print(s"Looking for ${Color.Green.ansi(key).wrap("*")} params (using scala:$launchedScala)")
    val bootKeys = Timer("load kson config") { BootKeys.load }
    val ctxOption = bootKeys getContext key

    // Lazy, so the printing and `sys.props` update in the yield run at most once, and only when
    // `boot` is read. A context missing `org`, `prj` or `main`, or both `ver` and `ver.<javaVer>`,
    // yields None.
    lazy val boot: Option[AppConf] = for {
      ctx <- ctxOption
      org <- ctx get "org"
      prj <- ctx get "prj"
      ver <- ctx get "ver" orElse ctx.get("ver." + javaVer)
      main <- ctx get "main"
      cross = ctx.get("cross") | "Disabled"
      scala = ctx.get("scala").getOrElse("2.12.4")
      // `extra` splits on whitespace, commas and colons; `cp` also splits on semicolons.
      extra = ctx.split("extra", "[\\s,:]+").toList
      cp = Classpath(ctx.split("cp", "[\\s,;:]+").toList)
      debug = ctx.getOrElse("debug", false)
      lang = ctx.getString("lang")
      preArgs = ctx.split("args", "\\s+").toArray
      fork = ctx.getOrElse("fork", false)
    } yield {
      // Entries under the `prop` sub-scope become JVM system properties before the app is
      // launched.
      sys.props ++= (ctx/'prop).toMap
      if (fork || debug) {
        println(cpBoot.nice)
        // Debug takes precedence over fork: with both set, `BootInfo` is chosen.
        val altMain = debug match {
          case true => "cc.drx.BootInfo"
          case _    => "cc.drx.BootFork"
        }
        // Fork and debug swap main for BootFork or BootInfo, keep the scala of this launch and pass the
        // launcher's own classpath.
        val appId = AppId(org, prj, ver, altMain, cross, extra, cpBoot, scala=launchedScala, ctx=ctx)
        // The real main leads the arguments so that `ForkConf` reads it as the head. For example,
        // main "a.Main", preArgs ["-x"] and args ["y"] give ["a.Main","-x","y"].
        AppConf(appId, Array(main) ++ preArgs ++ args, base)
      } else {
        val appId = AppId(org, prj, ver, main, cross, extra, cp, scala, ctx=ctx)
        println(s"proxy to a app: ${appId}...")
        // Arguments from the config come before those from the command line.
        AppConf(appId, preArgs++args, base)
      }
    }

    /* BEGIN - Error handling */
    if (ctxOption.isEmpty) {
      println(s"${Red.ansi("Error")}: Could not find launch parameters for key:${Orange.ansi(key)}")
      // Offers near-matching keys when any exist; otherwise all keys are listed.
      val alts = bootKeys.keys.filter(_.soundsLike(key))
      if (alts.nonEmpty) {
        println(s"   did you mean: " + alts.map(x => Green.ansi(x)).mkString(" | "))
      } else {
        println("Available keys are:")
        // Each key is fitted to 20 columns, five per printed row.
        bootKeys.keys
          .map(_ fit 20)
          .grouped(5)
          .map(_.mkString(""))
          .foreach(println)
      }
      None
    } else if(boot.isEmpty) {
      // The key exists, but its context lacks a required field.
      println(s"${Red.ansi("Error")}: invalid (missing) launch configuration for key:${Orange.ansi(key)}")
      None
    }
    /* END - Error handling */
    else boot
  }

}

class BootFork extends AppMain {
  import Boot._
  /**
   * Prints the fork configuration, then runs its `java` command through `fork` and prints the
   * result; the exit code is always 0.
   */
  def run(appConf: AppConfiguration): MainResult = {
    AnsiConsole.systemInstall()
    println("#BootFork hijacked the boot to collect a claspath that can be forked.")
    val conf = new ForkConf(appConf)
    println(conf)
    val res = conf.shell.fork
    println(res)
    return new Exit(0)
  }
}

class BootInfo extends AppMain {
  import Boot._
  def run(appConf: AppConfiguration): MainResult = {
    AnsiConsole.systemInstall()
    Timer("BootInfo") {
      println("#BootInfo hijacked the boot for debug purposes.")

      /* Print out keys */
      BootKeys.main(Array.empty[String])

      /* Lets find the system environment settings */
      def pp(title: String, kvs: Map[String, String]) = {
        println("# " + Color.Green.ansi(title))
        // `max` throws on an empty collection, so each printed map must be nonempty.
        val maxWidth = kvs.keys.map(_.size).max
        for((k,v) <- kvs.toList.sortBy(_._1.toLowerCase)) {
          Boot.pp(maxWidth, k, v)
        }
      }

      pp("Environment variables", sys.env)
      pp("JVM properties", sys.props.toMap)

      val conf = new ForkConf(appConf)
      println(conf)
      println(conf.shell)

      new Exit(0)
    }
  }
}

/**
 * Indexes the kson lines that have roots. Each such line's path head is a key, and the rest of the
 * path, reversed, is its scope. For example, the path ["sbt","tools","jvm"] gives key "sbt" with
 * scope "jvm/tools". When keys are duplicated, `toMap` keeps the last one.
 */
class BootKeys(kson: Kson) {

  private lazy val rootPaths: List[List[String]] =
    for (
      line <- kson.lines if line.roots.nonEmpty
    ) yield line.pathList

  private lazy val scopeMap: Map[String, String] = rootPaths.map {
    p => p.head -> p.tail.reverse.mkString("/")
  }.toMap

  /**
   * Navigates the kson to `scope/key`; an unknown key gives None.
   */
  def getContext(key: String): Option[StringMap.Scoped] = scopeMap get key map {
    scope => kson / scope / key
  }

  lazy val keys = rootPaths.map(_.head).toSet

  def print(requestKeys: Seq[String]): Unit = {
    // If any requested key is unknown, only the misses and their sound-alike suggestions are
    // printed; no table is printed.
    val missingKeys = requestKeys filterNot scopeMap.contains
    if (missingKeys.nonEmpty) {
      for(miss <- missingKeys) {
        val alts = for (key <- keys if miss.soundsLike(key)) yield key
        println(s"no key found for `${miss}`")
        if(alts.nonEmpty) {
          println("   maybe try: " + alts.mkString(", "))
        }
      }
    } else {
      val pp = "%-20s %-25s %-25s %-10s  %-20s"
      for {
        // With no requested keys, every key is listed. Keys whose context lacks `org`, `prj` or
        // `ver` are skipped.
        key <- if (requestKeys.isEmpty) keys else requestKeys
        scope <- scopeMap get key
        ctx <- getContext(key)
        (org, prj, ver) <- ctx get("org", "prj", "ver")
      } {
        val scopeParen = "(" + scope + ")"
        println(pp.format(key, scopeParen, prj, ver, org))
      }
    }
  }
}

object BootKeys {
  def findBootFile: Option[File] = {
    // Candidates in the working directory come before those in the home directory.
    val defaultFile = (
           (File.cwd / ".bt")
      orElse (File.cwd / ".bt.kson")
      orElse (File.cwd / "bt.kson")
      orElse (File.cwd / ".bt.kson")
      orElse (File.home / ".bt")
      orElse (File.home / ".bt.kson")
      orElse (File.home / "bt.kson")
    )
    // None unless the chosen path is an existing file.
    if (defaultFile.isFile) Some(defaultFile) else None
  }

  def loadConfig: Kson = {
    val ksonDefault = Input resource(file"bt.kson") map Kson.apply getOrElse(Kson.empty)
    val ksonBootFile = findBootFile map (x => Kson(x.file)) getOrElse(Kson.empty)
    // Combines the bundled `bt.kson` resource with the found boot file; either one that is absent
    // becomes `Kson.empty`.
    ksonDefault ++ ksonBootFile
  }

  def load = new BootKeys(loadConfig)
  def apply(kson: Kson) = new BootKeys(kson)

  def main(args: Array[String]): Unit = {
    AnsiConsole.systemInstall()
    println("Boot config bt.kson keys")
    val bootKeys = Timer("load boot keys"){ BootKeys.load }
    Timer("find/list keys"){ bootKeys.print(args.toSeq) }
    Console.flush()
    Time.sleep(1.s)
  }

}

class Boot extends AppMain {
  import Boot._
  def run(conf: AppConfiguration): MainResult = {
    AnsiConsole.systemInstall()
    // With no arguments the key defaults to "sbt".
    val key = conf.arguments.headOption.getOrElse("sbt")
    val args = conf.arguments.drop(1)

    // A failed lookup has already printed its error, so it ends with `Exit(0)`.
    Boot.find(conf, key, args).map(_.run).getOrElse(new Exit(0))
  }
}

class BootConsole extends AppMain {
  import Boot._
  /**
   * A typed line is compared against these words after trimming.
   */
  private val exitKeys = Set("exit", "quit", ":q", ":exit", ":quite", "exit()")
  def run(conf: AppConfiguration): MainResult = {
    AnsiConsole.systemInstall()
    def exitBoot() = println(Red.ansi("exiting Boot console"))
    var running = true

    while(running) {
      print(s"\n${Green.ansi("bt")}${Grey.ansi("> ")}")
      Input.std.promptLine.trim match {
        case line if exitKeys(line) =>
          exitBoot()
          running = false
        case line =>
          // An empty line splits to [""], so the key becomes "" rather than "sbt", and `find`
          // reports it as missing.
          val arguments = line.split("\\s+")
          val key = arguments.headOption.getOrElse("sbt")
          val args = arguments.drop(1)

          val boot = Boot.find(conf, key , args)
          // a key that is not a shell command reboots the launcher into its app
          boot.map(_.run) match {
            // Only a `Reboot` leaves the loop; shell runs and failed lookups return to the prompt.
            case Some(reboot: Reboot) => return reboot
            case _ =>
          }
      }
    }
    return new Exit(0)
  }
}
