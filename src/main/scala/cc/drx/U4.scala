/*
 * Holds a 4-bit unsigned value in a Byte, and each apply keeps only the low four bits.
 */
package cc.drx

final class U4(val value: Byte) extends AnyVal with Unsigned {
  def depth  = 4
  def toByte = value
  def toShort = value.toShort
  def toInt = value & 0xF
  def toLong = value.toLong & 0xF
  /**
   * The masking apply wraps the sum modulo 16, e.g. 9 + 9 gives 2.
   */
  def + (that: U4): U4 = U4(this.value + that.value)
}
object U4 extends UnsignedObject {
  def apply(value: Int): U4  = new U4((value & 0xF).toByte)
           // Masking a negative Byte also drops its sign bits, e.g. -1 gives 15.
           def apply(value: Byte): U4 = new U4((value & 0xF).toByte)

  val MinValue: U4 = U4(0)
  val MaxValue: U4 = U4(15)

  val byteWidth = 1 }
