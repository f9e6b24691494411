/*
 * Holds Bloom filter sizing: the companion turns an element count and confidence into bits m and
 * hash points k, and p gives the resulting false-positive rate.
 */
package cc.drx

class Bloom(val n: Int, val m: Int, val k: Int) {
  lazy val p =
    (1 - (1 - m.inv) ** (k * n)) ** k

  val toKson = 
    s"Bloom bits:$m elements:$n hashPoints:$k " +
    s"falseRate:$p confidence:${p.not} bits/elem:${m/n}"
}
object Bloom {
  def apply(n: Int, confidence: Double = (3L.sigma.toDouble).not) = {
    val p = confidence.not // Adjust for specified confidence
    val m = (-n * p.ln / 2.ln.sq).ceil.toInt
    val k = (2.log * m / n).ceil.toInt
    new Bloom(n, m, k)
  }
}
