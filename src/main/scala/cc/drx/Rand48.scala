/*
 * 48-bit linear congruential generator that returns the upper 32 bits of each new state.
 */
package cc.drx

case class Rand48(x0: Long) extends LCG {
  val m = 2 ** 48 - 1L // 281474976710655L
  val a = 25214903917L
  val c = 11L
  private var x: Long = (x0 ^ a) & m
  def next: Int = {
    x = (a*x + c) & m
    (x>>>16).toInt
  }
}
