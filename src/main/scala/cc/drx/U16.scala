/*
 * Stores a 16-bit unsigned number in a Short, read back through 0xFFFF masks, and splits it into
 * or builds it from U8 bytes or U4 nibbles.
 */
package cc.drx

final class U16(val value: Short) extends AnyVal with Unsigned {
  def depth = 16
  def toChar = value.toChar
  def toInt = value & 0xFFFF
  def toLong = value.toLong & 0xFFFF

  /**
   * The Byte truncation drops the sign bits that the arithmetic shift copies in.
   */
  def hi: U8 = new U8((value >> 8).toByte)
  def lo: U8 = new U8(value.toByte)

  def + (that: U16): U16 = U16(this.value + that.value)
}
object U16 {
  def apply(value: Short): U16 = new U16(value)
           def apply(value: Int): U16   = new U16(value.toShort)

           def apply(h: U8, l: U8): U16 = new U16((h.toInt << 8 | l.toInt).toShort)
           def apply(a: U4, b: U4, c: U4, d: U4): U16 = new U16(
    ((a.toInt << 12) | (b.toInt << 8) | (c.toInt << 4) | d.toInt).toShort
           )

  val MinValue: U16 = U16(0)
  val MaxValue: U16 = U16(65535)

  val byteWidth = 2 }
