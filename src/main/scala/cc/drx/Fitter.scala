/*
 * Returns a model of type T fitted from a starting model and data mapped to pairs of Doubles.
 */
package cc.drx

trait Fitter[T] {

  def fit[A](t: T, ds: Iterable[A])(implicit f: A => (Double, Double)): T
}
