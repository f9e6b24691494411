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
  /** hashing */
  override def hashCode = v.hashCode
  /**
   * Matches only another DrxShort, never a plain Short.
   */
  override def equals(x: Any) = x match {
    case that:DrxShort => this.v == that.v
    case _ => false
  }
}
