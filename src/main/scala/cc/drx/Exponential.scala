package cc.drx

/**
 * Exponential function
 *
 * f(x) = b + a * exp(k * (x - t))
 *
 * Simple differentiation gives:
 *
 * f(t)/dt = k * (f(t) - b)
 *
 * That is, rate of growth of f(t) is proportional to the difference between f(t) and b
 */
case class Exponential(b: Double, a: Double, k: Double, t: Double) {

  /**
   * At x = t the exponent is zero, so f(t) = b + a; e.g. b=1, a=2 gives 3.
   */
  def apply(x: Double) = b + a * math.exp(k * (x - t))

  override def toString: String = "%s + %s e^(%s (x-%s))".format(b, a, k, t)

  def toKson = {
    "Exponential: b:%s a:%s k:%s t:%s".format(b, a, k, t)
  }

  def fit[A](ds: Iterable[A])(implicit f: A => (Double, Double), fitter: Fitter[Exponential]): Exponential = fitter.fit(this, ds)
}
