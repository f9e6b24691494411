/*
 * Long version of the 32-bit register: XOR feedback from the taps into the top bit, skipping
 * states above n.
 */
package cc.drx

class LSFR64(x0: Long, taps: Array[Long], nBit: Int, n: Long) extends LSFR[Long] {
  require(x0 != 0L, "seed can not be zero in an LSFR")
  require(taps.size >= 0, "feedback polynomial taps not defiend")
  require(nBit > 1, "more bits required to provide shifts")
  
  private var x = x0
  @annotation.tailrec
  final def next: Long = {
    // Tap i reads bit nBit-i of the state.
    val b = taps.foldLeft(0L)((a,i) => a ^ (x >>> (nBit-i))) & 1L
    x = (x >>> 1) | (b << (nBit-1))
    if (x > n) next else x
  }
}
