/*
 * Stores a 12-bit unsigned number in a Short; the companion's factories mask every input down to
 * its low 12 bits.
 */
package cc.drx

final class U12(val value: Short) extends AnyVal with Unsigned {
  def depth = 12
  def toShort = value.toShort
  def toInt = value & 0xFFF
  def toLong = value.toLong & 0xFFF
  /**
   * Wraps modulo 4096 through the masking apply: 4095 + 1 gives 0.
   */
  def + (that: U12): U12 = U12(this.value + that.value)
}
object U12 {
  def apply(value: Short): U12 = new U12((value & 0xFFF).toShort)
           def apply(value: Int): U12   = new U12((value & 0xFFF).toShort)
           def apply(hh: U4, h: U4, l: U4): U12 = new U12(((hh.toInt << 8 | h.toInt << 4 | l.toInt) & 0xFFF).toShort)

  val MinValue: U12 = U12(0)
  val MaxValue: U12 = U12(4095)

  val byteWidth = 2 }
