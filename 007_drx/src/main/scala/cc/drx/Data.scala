package cc.drx

object Data {
  val Radix64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
  val Radix36 = "0123456789abcdefghijklmnopqrstuvwxyz"
  val Whitespace = " \t\n\r\f"
  val IntegerWords: Map[Int, String] =
    ("zero one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen " +
     "sixteen seventeen eighteen nineteen twenty").split(" ").zipWithIndex.map(_.swap).toMap
  /** The field and record separators. */
  val Ansi = cc.drx.Ansi
}

/** A count of bytes, printed in binary units. */
case class Bytes(n: Long) {
  def -(that: Bytes): Bytes = Bytes(n - that.n)
  override def toString: String = {
    val units = List("B", "KiB", "MiB", "GiB", "TiB", "PiB")
    val k = (0 until units.size).takeWhile(i => n.abs >= math.pow(1024, i)).lastOption.getOrElse(0)
    if (k == 0) s"${n}B" else f"${n / math.pow(1024, k)}%.1f${units(k)}"
  }
}

object Java {
  def Runnable(f: => Unit): java.lang.Runnable = new java.lang.Runnable { def run(): Unit = f }
}

object Timer {
  /** Runs body and prints how long it took under name. */
  def apply[A](name: String)(body: => A): A = {
    val t0 = System.nanoTime
    val res = body
    println(Color.Grey.ansi(s"$name: ${Time((System.nanoTime - t0) * 1e-9)}"))
    res
  }
}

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
  implicit lazy val defaultDrxLogLevel: LogLevel = Info
}
