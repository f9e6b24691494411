package cc.drx

final class DrxChar(val v:Char) extends AnyVal {
  /** hashing */
  override def hashCode = v.hashCode
  /**
   * Matches only another DrxChar, never a plain Char.
   */
  override def equals(x: Any) = x match {
    case that:DrxChar => this.v == that.v
    case _ => false
  }
}
