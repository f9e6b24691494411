/*
 * Holds a 24-bit unsigned value in an Int; the companion's apply clears the top eight bits, so
 * stored values stay between 0 and 16777215.
 */
package cc.drx

final class U24(val value: Int) extends AnyVal with Unsigned {
  def depth = 24
  def toInt = value & 0xFFFFFF
  def toLong = value.toLong & 0xFFFFFF

  /**
   * The masking apply wraps the sum modulo 16777216.
   */
  def + (that: U24): U24 = U24(this.value + that.value)
}
object U24 {
  def apply(value: Int): U24 = new U24(value & 0xFFFFFF)

  val MinValue: U24 = U24(0)
  val MaxValue: U24 = U24(16777215)

  val byteWidth = 3 }
