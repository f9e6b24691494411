package cc.drx

/** Enrichments for Option.
 */
class DrxOption[A](val opt: Option[A]) extends AnyVal {
  /** If this Option is Some, return it.  Otherwise return the specified alternate.
   */
  def |(alternate: => Option[A]): Option[A] = opt orElse alternate
  
  /** Unwrap the Option if Some, otherwise use the provided function to generate a value.
   */
  def |(function: => A): A = opt getOrElse function
}
