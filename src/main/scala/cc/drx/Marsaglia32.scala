/*
 * Five xorshift words rotate on each call, plus a counter that adds 362437; the output is their
 * sum.
 */
package cc.drx

class Marsaglia32(private val x: Array[Int]) {
  require(x.size==6, "this marsaglia requires a total of 6 integers")
  def next: Int = {
    val t = x(0)^(x(0)>>>2)
    x(0) = x(1)
    x(1) = x(2)
    x(2) = x(3)
    x(3) = x(4)
    x(4) = (x(4)^(x(4)<<4))^(t^(t<<1))
    x(5) = x(5) + 362437
    x(4) + x(5)
  }
}
object Marsaglia32 {
  /**
   * Seeds all six words with one value, by default the current milliseconds.
   */
  def apply(x0: Int = Date.ms.toInt) = new Marsaglia32(Array.fill(6)(x0))
}
