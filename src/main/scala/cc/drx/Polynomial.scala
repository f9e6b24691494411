/*
 * Represents a polynomial by its coefficients from the constant term upward, evaluates it by
 * carrying successive powers of x, and prints it as text, while fitting is handed to an implicit
 * Fitter.
 */
package cc.drx

object Polynomial {

  def apply(coeffs: Double*): Polynomial = new Polynomial(coeffs.toArray)

  /**
   * For example, order(2) gives three unit coefficients, which is 1 + x + x^2.
   */
  def order(n: Int): Polynomial = new Polynomial(Array.fill(n + 1)(1.0))
}

case class Polynomial(coeff: Array[Double]) {

  def order: Int = coeff.size - 1

  /**
   *
   * @param x variable
   * @return polynomial evaluated at x
   */
  def apply(x: Double): Double = {
    // sum up the terms
    coeff.foldLeft((0.0, 1.0)) {
      // Carries the running sum and x^i, so coefficients (1, 2, 3) at x=2 give 1 + 4 + 12 = 17.
      case ((a: Double, xi: Double), c: Double) => {
        (a + c * xi, xi * x)
      }
    }._1
  }

  def toKson: String = "Polynomial coefs:" + coeff.mkString(" ")

  override def toString: String = {
    coeff.zipWithIndex.foldLeft("") {
      case (a, (c, i)) => {
        if (i == 0) "%s".format(c) else {
          val exp = if (i > 1) "^" + i else ""
          val sign = if (c < 0) "-" else "+"
          "%s %s %s x%s".format(a, sign, math.abs(c), exp)
        }
      }
    }
  }

  def fit[A](ds: Iterable[A])(implicit f: A => (Double, Double), fitter: Fitter[Polynomial]): Polynomial = fitter.fit(this, ds)
}
