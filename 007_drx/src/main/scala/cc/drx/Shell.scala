package cc.drx

import java.lang.ProcessBuilder.Redirect

/** An external command, run with its arguments as given. */
class Shell(val args: List[String], cwd: Option[File]) {
  private def builder = {
    val pb = new ProcessBuilder(args: _*)
    cwd.foreach(dir => pb.directory(dir.file))
    pb
  }
  def ++(more: Iterable[String]): Shell = new Shell(args ++ more, cwd)

  /** The lines written to stdout, once the command has ended; stderr goes to the console. */
  def lines(implicit ec: ExecutionContext): Future[List[String]] = Future {
    val p = builder.redirectError(Redirect.INHERIT).start()
    val out = Input(p.getInputStream).lines().toList
    p.waitFor()
    out
  }
  /** The exit code; a non-zero exit is a value, not a failure. */
  def exitCode(implicit ec: ExecutionContext): Future[Int] =
    Future(builder.redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start().waitFor())
  /** stdout, trimmed. */
  def resultString(implicit ec: ExecutionContext): Future[String] = lines.map(_.mkString("\n").trim)
  /** Runs attached to the console. */
  def run(implicit ec: ExecutionContext): Future[Int] = Future(fork)
  /** Runs attached to the console and waits for the exit code. */
  def fork: Int = builder.inheritIO().start().waitFor()

  override def toString: String = args.mkString(" ")
}

object Shell {
  /** cmd is split on whitespace, then args follow. */
  def apply(cmd: String, args: String*): Shell = new Shell(cmd.trim.split("""\s+""").toList ++ args, None)
  def apply(args: Iterable[String]): Shell = new Shell(args.toList, None)
  def apply(args: Iterable[String], cwd: File): Shell = new Shell(args.toList, Some(cwd))
}

/** A class path, as an ordered list of jars and folders. */
class Classpath(val cp: List[File]) {
  def files: List[File] = cp
  def ++(that: Classpath): Classpath = new Classpath(cp ++ that.cp)
  /** One entry per line. */
  def nice(): String = cp.mkString("\n")
  override def toString(): String = cp.mkString(java.io.File.pathSeparator)
}

object Classpath {
  def apply(): Classpath = new Classpath(Nil)
  def apply(files: Iterable[File]): Classpath = new Classpath(files.toList)
  def apply(paths: List[String]): Classpath = new Classpath(paths.map(File(_)))
  /** This JVM's java.class.path. */
  def system: Classpath = Classpath(System.getProperty("java.class.path").split(java.io.File.pathSeparator).toList.filter(_.nonEmpty))
  /** The context loader's URLs where it is a URLClassLoader, else the system class path. */
  def local(): Classpath = Thread.currentThread.getContextClassLoader match {
    case loader: java.net.URLClassLoader => Classpath(loader.getURLs.toList.map(u => File(new java.io.File(u.toURI))))
    case _                               => system
  }
}

/** Mirrors a folder tree by a rule that decides, for each file's relative path, to copy or skip it. */
class Sync(rule: File => Sync.Action) {
  def apply(src: File, dst: File, dryRun: Boolean = false): Unit =
    for (f <- src.walk) {
      val rel = File(src.file.toPath.relativize(f.file.toPath).toString)
      rule(rel) match {
        case Sync.Skip(file, reason) => if (dryRun) println(s"skip $file (${reason.name})")
        case Sync.Copy(file, reason) =>
          val target = dst / file
          // new or changed files only
          if (!target.isFile || target.size != f.size || target.file.lastModified != f.file.lastModified) {
            println(s"${if (dryRun) "would copy" else "copy"} $f to $target (${reason.name})")
            if (!dryRun) {
              target.mkParents
              java.nio.file.Files.copy(f.file.toPath, target.file.toPath,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES)
            }
          }
      }
    }
}

object Sync {
  sealed trait Action
  case class Skip(file: File, reason: Symbol) extends Action
  /** file is the target path, relative to the destination. */
  case class Copy(file: File, reason: Symbol) extends Action

  def apply(rule: File => Action): Sync = new Sync(rule)
  /** Copies every new or changed file of src into dst. */
  def apply(src: File, dst: File, dryRun: Boolean): Unit = Sync(f => Copy(f, Symbol("file")))(src, dst, dryRun)
}
