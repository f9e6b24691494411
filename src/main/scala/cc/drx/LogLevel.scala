/*
 * Log levels decide whether a log call is skipped and how its colored key:value pairs and source
 * location are written: as a printed line, or rewritten in place for Progress.
 */
package cc.drx

/** Where and whether Log and Macro.log write. */
sealed trait LogLevel {
  def skip: Boolean = false
  def log(kvs: List[(String, Any)], loc: File.Loc): Unit = println(line(kvs, loc))
  protected def line(kvs: List[(String, Any)], loc: File.Loc): String =
    (kvs.map(Format.kvColor) :+ Color.Grey.ansi(loc.toString)).mkString(" ")
}

object LogLevel {
  case object Debug extends LogLevel
  case object Info extends LogLevel
  case object None extends LogLevel { override def skip = true }
  /** Rewrites one console line in place. */
  case object Progress extends LogLevel {
    override def log(kvs: List[(String, Any)], loc: File.Loc): Unit = Ansi.printtmp(line(kvs, loc))
  }
  /**
   * Info applies wherever no other LogLevel is in implicit scope.
   */
  implicit lazy val defaultDrxLogLevel: LogLevel = Info
}
