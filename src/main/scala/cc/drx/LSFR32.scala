/*
 * Steps an nBit shift register: tapped bits are XORed into the top bit, and states above n are
 * skipped.
 */
package cc.drx

class LSFR32(x0: Int, taps: Array[Int], nBit: Int, n: Int) extends LSFR[Int] {
  require(x0 != 0, "seed can not be zero in an LSFR")
  require(taps.size >= 0, "feedback polynomial taps not defiend")
  require(nBit > 1, "more bits required to provide shifts")
  
  private var x = x0
  @annotation.tailrec
  final def next: Int = {
    val b = taps.foldLeft(0)((a,i) => a ^ (x >>> (nBit-i))) & 1
    x = (x >>> 1) | (b << (nBit-1))
    // Out-of-range states are skipped by stepping again, so returned values never exceed n.
    if (x > n) next else x
  }
}
