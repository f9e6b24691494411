package cc.drx

/** Writes an A as text. */
trait Format[A] { def apply(a: A): String }

object Format {
  /** A pair as key:value; a Symbol key gives its name. */
  def kv(kv: (Any, Any)): String = s"${keyText(kv._1)}:${kv._2}"
  /** As kv with the key in blue for a console. */
  def kvColor(kv: (Any, Any)): String = s"${Color.Blue.ansi(keyText(kv._1))}:${kv._2}"
  private def keyText(k: Any): String = k match {
    case s: Symbol => s.name
    case k         => k.toString
  }

  class FormatStringContext(val sc: StringContext)
}
