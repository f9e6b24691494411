package cc.drx

final class DrxShort(val v:Short) extends AnyVal {
  /** Signed to Unsigned
   * Max = 2^16-1
   */
  def unsigned:Int = v & 0xffff
  /**
   * Big-endian, high byte first.
   */
  def toByteArray:Array[Byte] = Array((v>>8).toByte,(v).toByte)
}
