/*
 * A type class that turns a Color and a value into a result, with an ANSI String instance.
 */
package cc.drx

trait Colorizer[A,B] {
  def apply(c: Color, a: A): B
}

object Colorizer {
  implicit object ColorizerAnsi extends Colorizer[String,String] {
    def apply(c: Color, a: String): String = c.ansi(a)
  }
}
