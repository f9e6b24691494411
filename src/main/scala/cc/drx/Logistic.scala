package cc.drx

/**
 * Generalized logistic function
 * {{{
 * f(x) = a + (k - a) /[ 1 + q*exp(b*(m-x))]^(1/n)
 * }}}
 * Where
 *
 *   - a: The lower asymptote.
 *	 - k: The upper asymptote.
 *	 - b: The growth rate.
 *	 - n > 0: is the parameter that affects near which asymptote maximum growth occurs.
 *	 - q: is related to the value f(0)
 *	 - m: represents the x-shift
 */
case class Logistic(k: Double, m: Double, b: Double, q: Double, a: Double, n: Double) {

  // Both checks run on every construction, including copy in shift, and throw
  // IllegalArgumentException when they fail.
  require(n > 0)
  require(k >= a)

  private val kMinusA = k - a
  private val nInv = 1.0 / n

  def apply(x: Double): Double = a + kMinusA / math.pow((1.0 + q * math.exp(b * (m - x))), nInv)

  /**
   * Prints the derived k - a and 1/n, not k and n; toKson keeps the raw parameters.
   */
  override def toString() = "%s + %s / (1 + %s * e^(%s * (%s-x)))^%s".format(a, kMinusA, q, b, m, nInv)

  def toKson = {
    "Logistic k:%s m:%s b:%s q:%s a:%s n:%s".format(k, m, b, q, a, n)
  }

  def fit[A](ds: Iterable[A])(implicit f: A => (Double, Double), fitter: Fitter[Logistic]): Logistic = fitter.fit(this, ds)

  def shift(x: Double): Logistic = copy(m = m + x)

}

object Logistic {
  def apply() = new Logistic(1.0, 1.0, 1.0, 1.0, 1.0, 1.0)

  def ones = new Logistic(1.0, 1.0, 1.0, 1.0, 1.0, 1.0)
}
