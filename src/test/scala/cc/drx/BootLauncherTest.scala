/*
 * JUnit tests that run the boot launcher and drx's boot classes as separate java processes, then
 * check their exit codes and console text. The companion builds the fixtures. These are a class
 * path, a local Maven repository holding this build's classes, boot properties rewritten to use
 * that repository and a fresh boot folder, and a bt.kson that defines the keys the tests call.
 * Each test makes its own work folder. repo and bootDir are lazy, so every test in one JVM shares
 * them.
 */
package cc.drx

import org.junit.Assert._
import org.junit.Test

object BootLauncherTest {
  // the launcher 1.0.4 that the build compiles against bundles an old Scala library: leave it out
  private val javaCp = System.getProperty("java.class.path").split(java.io.File.pathSeparator)
    .filterNot(_.contains("launcher-1.0.4")).mkString(java.io.File.pathSeparator)
  /**
   * Made canonical so the path still resolves when processes run in other folders.
   */
  private val launcher = File("target/launcher/launcher-1.4.4.jar").canon.path

  /** The exit code and the console text of a command run in dir with input on its stdin. */
  def run(dir: File, input: String, cmd: String*): (Int, String) = {
    // Merging stderr into stdout puts all console text in one stream.
    val p = new ProcessBuilder(cmd: _*).directory(dir.file).redirectErrorStream(true).start()
    p.getOutputStream.write(input.getBytes)
    // Closing stdin signals end of input, so a console reading commands stops after the last line.
    p.getOutputStream.close()
    // Reads until the process closes its output, before waitFor, so a full output pipe cannot
    // stall the child.
    val out = new String(p.getInputStream.readAllBytes)
    (p.waitFor(), Ansi.strip(out))
  }

  /** This build as a Maven repository of its own, for the launcher to resolve cc.drx:drx from. */
  private lazy val repo: File = {
    val r = IOTest.tempDir()
    val classes = File("target/classes").canon
    def rel(f: File) = classes.file.toPath.relativize(f.file.toPath).toString
    // Each class file is stored under its path relative to target/classes, in the Maven layout for
    // cc.drx:drx:0.1.0.
    Archive(r / "cc/drx/drx/0.1.0/drx-0.1.0.jar").write(_ ++= classes.walk.map(f => FileEntry(File(rel(f)), f.in, f.size, f.modified)).toList)
    // The pom goes beside the jar so the repository can resolve the artifact's dependencies.
    IOTest.write(r / "cc/drx/drx/0.1.0/drx-0.1.0.pom", IOTest.read(File("pom.xml")))
    r
  }
  private lazy val bootDir = IOTest.tempDir()

  /** The boot/NAME.properties of the project, reading this build first and booting into a fresh folder. */
  def props(name: String): String = {
    val f = bootDir / s"$name.properties"
    // Adds a drx-test repository entry ahead of the maven-local line, with the same indentation,
    // and points the boot folder into bootDir.
    val text = IOTest.read(File(s"boot/$name.properties"))
      .replace("  maven-local", s"  drx-test: ${repo.toURI}\n  maven-local")
      .replace("${user.home}/.drx/boot", (bootDir / "boot").path)
    // Returns the rewritten file's path for the @ argument of the launcher.
    IOTest.write(f, text).path
  }

  /** A working folder with a bt.kson. */
  def workDir(): File = IOTest.write(IOTest.tempDir().canon / "bt.kson", """
    |tools
    |  hello  lang:shell org:sh prj:sh ver:1 main:touch args:made-by-shell
    |eval  org:cc.drx prj:drx ver:0.1.0 main:cc.drx.Eval scala:2.13.18 cp:lib1, lib2 args:System.getProperty("drx.greeting").length
    |  prop  drx.greeting:hello
    |forked  org:cc.drx prj:drx ver:0.1.0 main:cc.drx.Eval scala:2.13.18 fork:true args:5*5
    |info  org:cc.drx prj:drx ver:0.1.0 main:cc.drx.Eval scala:2.13.18 debug:true
    |""".stripMargin).parent.get

  /**
   * Runs the launcher jar with the rewritten boot.properties and the given keys.
   */
  def boot(dir: File, args: String*): (Int, String) = run(dir, "", Seq("java", "-jar", launcher, "@" + props("boot")) ++ args: _*)
}

class BootLauncherTest {
  import BootLauncherTest._

  @Test def bootKeysTable(): Unit = {
    val dir = workDir()
    val (code, table) = run(dir, "", "java", "-cp", javaCp, "cc.drx.BootKeys")
    assertEquals(table, 0, code)
    assertTrue(table, table.contains("eval                 ()                        drx                       0.1.0       cc.drx"))
    assertTrue(table, table.contains("hello                (tools)                   sh"))
    assertTrue(table, table.contains("sbt                  (scala/tools)             sbt                       1.1.0       org.scala-sbt"))
    // A misspelt key still produces a table, with a suggestion for the nearest key.
    val (_, miss) = run(dir, "", "java", "-cp", javaCp, "cc.drx.BootKeys", "evl")
    assertTrue(miss, miss.contains("no key found for `evl`") && miss.contains("maybe try: eval"))
  }

  @Test def bootRunsShellKeysAndRebootsIntoApps(): Unit = {
    val dir = workDir()
    // hello is a shell key that runs touch made-by-shell in dir.
    val (shell, _) = boot(dir, "hello")
    assertEquals(0, shell)
    assertTrue((dir / "made-by-shell").isFile)
    val (code, out) = boot(dir, "eval")
    assertEquals(out, 0, code)
    // The prop sets drx.greeting to hello, so the evaluated length prints 5 last.
    assertTrue(out, out.contains("proxy to a app: drx (0.1.0) from cc.drx using main:cc.drx.Eval") && out.trim.endsWith("5"))
    assertTrue(out, out.contains("cp: lib1:lib2"))
    val (unknown, list) = boot(dir, "nope")
    // An unknown key still exits 0 and lists the available keys.
    assertEquals(0, unknown)
    assertTrue(list, list.contains("Could not find launch parameters for key:nope") && list.contains("Available keys are:"))
    val (_, near) = boot(dir, "evall")
    assertTrue(near, near.contains("did you mean: eval"))
  }

  @Test def forkAndDebugKeys(): Unit = {
    val dir = workDir()
    val (code, forked) = boot(dir, "forked")
    assertEquals(forked, 0, code)
    // args 5*5 evaluates to 25, printed on a line of its own.
    assertTrue(forked, forked.contains("#BootFork hijacked the boot") && forked.contains("\n25\n"))
    val (_, info) = boot(dir, "info")
    assertTrue(info, info.contains("#BootInfo hijacked the boot") && info.contains("# Environment variables") && info.contains("# JVM properties"))
    assertTrue(info, info.contains(s"java -cp ") && info.contains("cc.drx.Eval"))
  }

  @Test def bootConsole(): Unit = {
    val dir = workDir()
    // The console gets hello and then exit on stdin.
    val (code, out) = run(dir, "hello\nexit\n", "java", "-jar", launcher, "@" + props("console"))
    assertEquals(out, 0, code)
    assertTrue(out, out.contains("bt> ") && out.contains("touch made-by-shell") && out.contains("exiting Boot console"))
    assertTrue((dir / "made-by-shell").isFile)
    val (rebooted, app) = run(dir, "eval\n", "java", "-jar", launcher, "@" + props("console"))
    assertEquals(app, 0, rebooted)
    assertTrue(app, app.trim.endsWith("5"))
  }

  @Test def launcherSmokeTests(): Unit = {
    val dir = workDir()
    assertEquals(0, run(dir, "", "java", "-jar", launcher, "@" + props("test"))._1)
    val cp = javaCp + java.io.File.pathSeparator + launcher
    // BootTestPlain receives the boot properties through the sbt.boot.properties system property
    // instead of an @ argument.
    val (plain, out) = run(dir, "", "java", s"-Dsbt.boot.properties=file:${props("test")}", "-cp", cp, "cc.drx.BootTestPlain")
    assertEquals(out, 0, plain)
    assertTrue(out.contains("Yeah! luanched boottest."))
    val (sbt, evalOut) = run(dir, "", "java", "-cp", cp, "cc.drx.BootSbt", "@" + props("boot"), "eval")
    assertEquals(evalOut, 0, sbt)
    assertTrue(evalOut, evalOut.trim.endsWith("5"))
  }
}
