/*
 * Extracts values from a source as an iterator; the regex form maps every match in a string
 * through a function, and pluck keeps only the first value.
 */
package cc.drx

/** (de)composition of source objects `A` into target objects `Iterator[B]`
  */
trait Pluck[A,B] {
  def pluckAll(a: A): Iterator[B]
  def pluck(a: A): Option[B] = {
    val i = pluckAll(a)
    if (i.hasNext) Some(i.next()) else None
  }
}

object Pluck {
  import Regex.Match

  final case class PluckRegex[B](regex: Regex, f: Match => B)
      extends Pluck[String,B] {
    def pluckAll(a: String): Iterator[B] = regex.findAllMatchIn(a) map f
  }

  def apply[B](regex: Regex)(f: Match => B): PluckRegex[B] = PluckRegex(regex,f)
  /**
   * Uses capture group 1 by default, so the pattern a(b) applied to "ab" yields "b".
   */
  def apply(regex: Regex, i: Int = 1): PluckRegex[String] = PluckRegex(regex,m => m.group(i))
  def apply(regex: Regex, i: Int, j: Int): PluckRegex[(String,String)] = PluckRegex(regex,m => (m.group(i),m.group(j)))
}
