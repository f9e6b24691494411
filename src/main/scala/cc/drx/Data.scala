/*
 * Holds shared constant tables: two digit alphabets, the whitespace characters, the English words
 * for 0 through 20 keyed by number, and an alias for Ansi.
 */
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
