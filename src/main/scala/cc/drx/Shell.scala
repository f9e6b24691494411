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
