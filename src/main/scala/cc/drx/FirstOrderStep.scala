package cc.drx

/**
 * Single factor first order step
 *
 * a * (1 - exp(-w * x))
 *
 */
case class FirstOrderStep(a: Double, w: Double) {

  /**
   * @param x time to evaluate step at
   * @return Value of first order step at time x
   */
  def apply(x: Double) = a * (1.0 - math.exp(-w * x))

  /**
   * Unlike toKson, this renders the formula itself, e.g. a=2, w=1 gives 2.0*(1 - e^(-1.0*x)).
   */
  override def toString: String = "%s*(1 - e^(-%s*x))".format(a, w)

  def toKson: String = {
    "FirstOrderStep a:%s w:%s".format(a, w)
  }

  def fit[A](ds: Iterable[A])(implicit f: A => (Double, Double), fitter: Fitter[FirstOrderStep]): FirstOrderStep = fitter.fit(this, ds)

}
