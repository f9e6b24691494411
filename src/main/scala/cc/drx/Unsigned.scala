package cc.drx

/**
 * Extends Any so value classes can mix it in; toLong should stay within the lowest depth bits.
 */
trait Unsigned extends Any {
  /** The unsigned value widened to a Long.
    */
  def toLong: Long

  /** The number of bits in the type
    */
  def depth: Int

  /** A mask with the lowest `depth` bits set.
    */
  def mask: Long         = depth.iterate(0L)(_ << 1 | 1)

  /** The value of this value understood as a signed quantity.
    */
  def signed: Long       = { val shift = 64 - depth ; (toLong << shift) >> shift }

  /** Hexadecimal representation, zero-padded to depth / 4 digits.
    */
  def hex: String        = s"0x%0${depth / 4}x" format toLong

  /**
   * Values print as zero-padded hex, e.g. a U8 of 255 prints as 0xff.
   */
  override def toString  = hex }
