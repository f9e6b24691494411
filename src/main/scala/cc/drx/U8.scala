/*
 * Stores an 8-bit unsigned number in a Byte, read back through 0xFF masks, and splits it into or
 * builds it from two U4 nibbles.
 */
package cc.drx

final class U8(val value: Byte) extends AnyVal with Unsigned {
  def depth = 8
  def toShort = value.toShort
  def toInt = value & 0xFF
  def toLong = value.toLong & 0xFF

  def hi: U4 = U4(value >> 4)
  def lo: U4 = U4(value.toByte)

  def + (that: U8): U8 = U8(this.value + that.value)
}
object U8 {
  def apply(value: Byte): U8 = new U8(value)
           def apply(value: Int): U8  = new U8(value.toByte)

           // The high nibble moves up four bits, so 0xA and 0x5 give 0xA5.
           def apply(h: U4, l: U4): U8 = new U8((h.toInt << 4 | l.toInt).toByte)
           def fromByteArray(bytes: Array[Byte], offset: Int = 0): U8 =
    U8(bytes(offset))

  val MinValue: U8 = U8(0)
  val MaxValue: U8 = U8(255)

  val byteWidth = 1 }
