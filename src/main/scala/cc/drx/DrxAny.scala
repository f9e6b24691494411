package cc.drx

/** Enrichments for any object.
 */
class DrxAny[A](val a: A) extends AnyVal {
  /** Universal function composition.
   */
  def |>[B](f: A => B): B = f(a)
  
  /** Universal function composition syntax.
   */
  def preApply[B](f: A => B): B = f(a)
  /**
   * Runs f only for its effect and returns the original value, so it fits inside a chain; an
   * exception from f propagates instead.
   */
  def sideEffect(f: A => Unit): A = { f(a) ; a }
  
  /** Conditionally apply a function.
   */
  def applyIf(t: A => Boolean)(f: A => A): A = if (t(a)) f(a) else a
  
  /** Conditionally apply a function.
   */
  def applyIf(t: Boolean)(f: A => A): A = if (t) f(a) else a
  
  /** Predicated some.
   */
  def optionIf(f: A => Boolean): Option[A] = if (f(a)) Some(a) else None
  
  /** Predicated some.
   */  
  def someIf(f: A => Boolean): Option[A] = if (f(a)) Some(a) else None
  
  /** Predicated some not.
   */
  def noneIf(f: A => Boolean): Option[A] = if (f(a)) None else Some(a)
  
  /** Predicated some.
   */
  def ?>(f: A => Boolean): Option[A] = if (f(a)) Some(a) else None
  
  /** Test membership in the given set.
   */
  def elementOf(xs: Set[A]): Boolean = xs contains a
}
