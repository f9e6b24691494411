/*
 * Stores a 32-bit unsigned number in an Int, widened to Long through a mask, and splits it into or
 * builds it from U16 halves or U8 bytes, most significant first.
 */
package cc.drx

final class U32(val value: Int) extends AnyVal with Unsigned {
  def depth = 32
  def toLong = value.toLong & 0xFFFFFFFFL

  def hi: U16 = new U16((value >> 16).toShort)
  def lo: U16 = new U16(value.toShort)

  def + (that: U32): U32 = U32(this.value + that.value)
}
object U32 {
  def apply(value: Int): U32   = new U32(value)
           def apply(value: Long): U32  = new U32((value & 0xFFFFFFFFL).toInt)

           def apply(h: U16, l: U16): U32 = new U32(h.toInt << 16 | l.toInt)
           def apply(a: U8, b: U8, c: U8, d: U8): U32 = new U32(
    (a.toInt << 24) | (b.toInt << 16) | (c.toInt << 8) | d.toInt
           )

           /** Reads four bytes, most significant first, starting at offset. */
           def fromByteArray(bytes: Array[Byte], offset: Int = 0): U32 = {
             // Indexes are relative to offset, so the array needs at least offset + 4 bytes or
             // indexing throws.
             def b(i: Int): U8 = U8(bytes(i + offset))
             U32(b(0), b(1), b(2), b(3))
           }

  val MinValue: U32 = U32(0L)
  val MaxValue: U32 = U32(4294967295L)

  val byteWidth = 4 }
