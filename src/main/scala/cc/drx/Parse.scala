package cc.drx

/** Reads an A from text. */
trait Parsable[A] {
  def apply(str: String): A
  /** The parts of str between matches of the regex sep, each parsed. */
  def split(str: String, sep: String): Vector[A] = str.trim.split(sep).toVector.filter(_.nonEmpty).map(apply)
  def split(str: String): Vector[A] = split(str, Parsable.Separators)
}

trait LowPriorityParsables {
  /** Decimal, or hexadecimal after 0x or # read as 32 unsigned bits: "0xFFE41A1C" is an ARGB color. */
  implicit object ParsableInt extends Parsable[Int] {
    def apply(str: String): Int = str.trim match {
      case s if s.startsWith("0x") || s.startsWith("0X") => java.lang.Long.parseLong(s.drop(2), 16).toInt
      case s if s.startsWith("#")                         => java.lang.Long.parseLong(s.drop(1), 16).toInt
      case s                                              => s.toInt
    }
  }
  /** Underscores between digit groups are ignored: "1_744278". */
  implicit object ParsableLong extends Parsable[Long] { def apply(str: String): Long = str.trim.replace("_", "").toLong }
  implicit object ParsableDouble extends Parsable[Double] { def apply(str: String): Double = str.trim.toDouble }
  implicit object ParsableBoolean extends Parsable[Boolean] { def apply(str: String): Boolean = str.trim.toBoolean }
}

object Parsable extends LowPriorityParsables {
  val Separators = """[\s,;]+"""
  /** Not implicit itself: StringMap imports it and passes it by name. */
  object ParsableString extends Parsable[String] { def apply(str: String): String = str }
  /** Wins over the other instances, so an unannotated `ctx get "org"` reads a String. */
  implicit val defaultParsableString: Parsable[String] = ParsableString
}

object Parse {
  def apply[A](str: String)(implicit p: Parsable[A]): A = p(str)
  /** None when the text does not parse. */
  def get[A](str: String)(implicit p: Parsable[A]): Option[A] = Try(p(str)).toOption
  def split[A](str: String)(implicit p: Parsable[A]): Vector[A] = p.split(str)

  class ParseStringContext(val sc: StringContext)
}
