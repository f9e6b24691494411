/*
 * Gathers facts about the running JVM, Scala runtime and operating system from system properties,
 * environment variables and the call stack, mostly as lazy vals computed once on first use. The
 * detected kind, taken from os.name, selects the platform branch in ram, ps and kill, which run
 * wmic, ps, taskkill or kill. It also lists library and class paths, reports heap memory, opens
 * files and URIs through java.awt.Desktop, and reads the terminal size from tput asynchronously.
 */
package cc.drx

import Format._
import Implicit.ec

object OS {
  /**
   * Parses "k=v,k=v" text into a Version-keyed map; each pair must split into exactly two parts on
   * '=', otherwise the match throws MatchError.
   */
  private def versionMap(str: String) = str.split(',').map { d => d.split('=').toList match {
    case List(k, v) => Version(k) -> v
  }}.toMap

  def prop(key: String) = System.getProperty(key)
  def env(key: String) = System.getenv(key)

  lazy val Env = StringMap(sys.env)
  lazy val Prop = StringMap(sys.props.toMap)
  /**
   * Props are added after env, so a property overrides an environment variable with the same key.
   */
  lazy val Conf = StringMap(sys.env ++ sys.props.toMap)

  // Java Version ===============================================================
  lazy val javaVersion = prop("java.version")
  lazy val java7  = Version(javaVersion) similar "1.7"
  lazy val java8  = Version(javaVersion) similar "1.8"
  lazy val java9  = Version(javaVersion) similar "1.9"
  /**
   * Java 10 and later report versions without the leading "1.", so the check compares against
   * "10.x" rather than "1.10".
   */
  lazy val java10 = Version(javaVersion).similar("10.x", 1)
  lazy val java11 = Version(javaVersion).similar("11.x", 1)

  // Scala Version ==============================================================
  lazy val scalaVersion = util.Properties.versionString dropWhile (!_.isDigit)
  lazy val scala213 = Version(scalaVersion) similar "2.13"
  lazy val scala212 = Version(scalaVersion) similar "2.12"
  lazy val scala211 = Version(scalaVersion) similar "2.11"
  lazy val scala210 = Version(scalaVersion) similar "2.10"

  lazy val dottyVersion: String = ???
  lazy val dotty09: Boolean = ???

   // VM ========================================================================
  lazy val scalaJVM =  vm.startsWith("Java HotSpot")
  lazy val scalaJS =  vm == "Scala.js"
  lazy val scalaNative =  vm == "Scala Native"

  // OS =========================================================================
  lazy val name = prop("os.name")
  lazy val vm  = prop("java.vm.name")
  lazy val arch = prop("os.arch")
  lazy val version = prop("os.version")
  lazy val user = prop("user.name")
  lazy val home = File(prop("user.home"))

  sealed trait Kind {
    def versionNames: Map[Version, String] = Map.empty
    /**
     * Appends the release name when Version(version) is a key; e.g. MacOS on 10.13 gives "MacOS
     * High Sierra", and an unlisted version leaves just the object name.
     */
    lazy val name = toString + (versionNames get Version(version) map (" " + _) getOrElse "")
  }

  sealed trait Unix extends Kind
  case object MacOS extends Unix {
    override lazy val versionNames = versionMap(
      "10.7=Lion,10.8=Mountain Lion,10.9=Mavericks,10.10=Yosemite,10.11=El Capitan,10.12=Sierra,10.13=High Sierra,10.14=TBD")
  }
  case object Linux extends Unix
  case object Windows extends Kind {
    override lazy val versionNames = versionMap(
      "10.0=10,6.3=8.1,6.2=8,6.1=7,6.0=Vista,5.2=XP Pro,5.1=XP,4.9=ME,5.0=2000,4.10=98")
  }
  case object Unknown extends Kind

  /**
   * The first substring that matches wins; e.g. "Windows 10" lowercased contains "win", which
   * gives Windows.
   */
  lazy val kind: Kind = {
    val n = name.toLowerCase
    if (n contains "mac")   MacOS
    else if (n contains "win") Windows
    else if (n contains "linux") Linux
    else Unknown
  }

  lazy val isMac = kind == MacOS
  lazy val isWin = kind == Windows
  lazy val isLinux = kind == Linux

  // Runtime: sbt vs sbt's launcher vs standalone ============================
  private lazy val traceClasses = (new Exception).getStackTrace map (_.getClassName)
  lazy val isSbt = traceClasses contains "sbt.Run"
  lazy val isBt = traceClasses contains "xsbt.boot.Boot"
  lazy val isLauncher = isSbt || isBt

  // Path ======================================================================
  private def pathList(path: String) =
    // Splits on path.separator, trims, drops empty entries and canonicalises each; e.g.
    // ":/usr/lib: " on Unix yields a single canonical File for /usr/lib.
    path.trim.split(prop("path.separator")) map (_.trim) filter ("" !=) map (File(_)) map (_.canon) toList

  lazy val path = pathList(prop("java.library.path"))
  lazy val classpath = pathList(prop("java.class.path"))

  /**
   * Scans every library-path directory and returns all regular files with that basename, in path
   * order.
   */
  def where(basename: String) = for(
    p <- path;
    f <- p.list if f.isFile && f.basename == basename) yield f

  // Memory, Cores, ID =========================================================
  lazy val cpus = runtime.availableProcessors
  lazy val bit  = System.getProperty("sun.arch.data.model").toInt

  case class Memory(free: Bytes, total: Bytes, max: Bytes) {
    /**
     * For example, total 512 MB with 200 MB free gives 312 MB used.
     */
    lazy val used = total - free
  }

  private lazy val runtime = Runtime.getRuntime
  /**
   * This is a def rather than a lazy val, so each call samples the current runtime figures.
   */
  def heap = Memory(
    free  = Bytes(runtime.freeMemory),
    total = Bytes(runtime.totalMemory),
    max   = Bytes(runtime.maxMemory))

  lazy val info = List(
    "name" -> kind.name,
    "arch" -> arch,
    "version" -> Version(version),
    "javaVersion" -> Version(javaVersion),
    "scalaVersion" -> Version(scalaVersion),
    "max" -> heap.max,
    "cpus" -> cpus,
    "bit" -> bit,
    "user" -> user) map kvColor mkString " "

  def drive = File.roots mapWith (_.driveSize)

  // OS specific ================================================================
  private def wmic(domain: String, keys: Seq[String]) = {
    lazy val KeyValue = "(\\w+)=(.+)".r
    // Blocks through blockWithoutWarning(1.s) and falls back to no lines, which yields an empty
    // map; only Key=Value lines are kept.
    val lines = Shell("wmic", domain, "get", keys.mkString(","), "/format:list").lines.blockWithoutWarning(1.s).getOrElse(Nil)
    lines.collect { case KeyValue(k, v) => k -> v }.toMap
  }

  def ram = kind match {
  case Windows =>
    val keys = Vector("FreePhysicalMemory","TotalVisibleMemorySize","TotalVirtualMemorySize")
    // wmic reports these sizes in kilobytes, hence the factor 1024; e.g. FreePhysicalMemory=2048
    // becomes 2097152 bytes.
    val kvs = wmic("os", keys) mapValues (v => Bytes(v.toLong * 1024))

    // Yields Some only when all three keys are present; every non-Windows kind gives None.
    for (
      free <- kvs get keys(0);
      total <- kvs get keys(1);
      max <- kvs get keys(2))
    yield OS.Memory(free, total, max)

  case _: Unix => None
  case _ => None
  }

  // Java Desktop ==============================================================
  import java.awt.Desktop.getDesktop
  private lazy val desktop = getDesktop
  def open(f: File) { desktop open f.canon }
  def edit(f: File) { desktop edit f.canon }
  def browse(f: File) { desktop browse f.canon.toURI }

  import java.net.URI
  def browse(uri: String) { desktop browse new URI(uri) }
  def open(uri: String) { browse(uri) }

  // Process handling ==========================================================
  import scala.sys.process.Process

  case class Pid(pid: Int, cmd: String) {
    def kill { OS.kill(pid)}
  }

  /**
   * Skips the first CSV field and captures the command line followed by the numeric process id.
   */
  private lazy val WMICPid = """[^,]*,([^,]*),(\d+)""".r
  /**
   * Captures the pid and the rest of the line after the uid; the "UID PID COMMAND" header has no
   * leading digits, so it does not match.
   */
  private lazy val PSPid = """\s*\d+\s+(\d+)\s+(.*)""".r

  def ps: Iterator[Pid] = kind match {
    // Lines that fail the regex are filtered out by the for-comprehension pattern, and the
    // iterator reads process output lazily as it is consumed.
    case Windows => for (WMICPid(cmd, pid) <- Process("wmic process get commandline,processid /format:csv").lineIterator) yield Pid(pid.toInt, cmd)
    case _: Unix => for (PSPid(pid, cmd) <- Process(s"ps -o uid,pid,command -u $user").lineIterator) yield Pid(pid.toInt, cmd)
    case _ => ???
  }

  def ps(key: String): Vector[Pid] = (for (p <- ps if p.cmd contains key) yield p).toVector

  /**
   * Matches "java" case-insensitively, while the key in jps(key) is then matched case-sensitively.
   */
  def jps: Vector[Pid] = (for (p <- ps if p.cmd.toLowerCase contains "java") yield p).toVector
  def jps(key: String): Vector[Pid] = (for (p <- jps if p.cmd contains key) yield p).toVector

  def kill(pid: Int): Unit = {
    kind match {
    // Forces termination with taskkill /F or kill -9; !! throws if the command exits non-zero.
    case Windows => Process(s"taskkill /F /PID $pid").!!
    case _: Unix => Process(s"kill -9 $pid").!!
    case _ => println("Warning: The os must be known")
    }
  }

  def kill(pid: Pid) { pid.kill }

  def kill(key: String) { ps(key) foreach kill }
  def jkill(key: String) { jps(key) foreach kill }

  // Terminal ==================================================================
  def terminalSize: Future[Vec] =
    // The second tput runs only after the first completes, and output that toInt cannot parse
    // fails the Future.
    for (
    cols <- Shell("tput cols").resultString;
    rows <- Shell("tput lines").resultString)
    yield Vec(cols.toInt, rows.toInt)

}
