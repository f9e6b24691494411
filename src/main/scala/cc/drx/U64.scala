/*
 * Holds 64 unsigned bits in a Long and splits it into or joins it from two U32 halves.
 */
package cc.drx

final class U64(val value: Long) extends AnyVal with Unsigned {
  def depth = 64
  def toLong = value

  def hi: U32 = new U32((value >> 32).toInt)
  def lo: U32 = new U32(value.toInt)

  def + (that: U64): U64 = U64(this.value + that.value)
}
object U64 {
  def apply(value: Long): U64 = new U64(value)
           def apply(h: U32, l: U32): U64 = new U64(h.toLong << 32 | l.toLong)

  val MinValue: U64 = U64(0L)
  /**
   * All 64 bits set, read as unsigned.
   */
  val MaxValue: U64 = U64(-1L)

  val byteWidth = 8 }
