/*
 * Wraps a seeded scala.util.Random with helpers for ranges, Gaussians and picking elements, plus
 * OpenSimplex noise built lazily from the same seed.
 */
package cc.drx
import com.github.KdotJPG.OpenSimplexNoise

case class Rand(val seed: Long = scala.util.Random.nextLong()) {
  private val random = new scala.util.Random(seed)
  private lazy val openSimplexNoise = new OpenSimplexNoise(seed)

  def uniform(a: Double, b: Double) = a + (b-a)*random.nextDouble()
  def uniform() = random.nextDouble()
  def uniform(a: Double) = a*random.nextDouble()
  /**
   * The upper bound is inclusive: uniform(6) returns 0..6, and a negative a makes nextInt throw.
   */
  def uniform(a: Int) = random.nextInt(a + 1)
  /**
   * Both ends are inclusive: uniform(1, 6) calls nextInt(6) and returns 1..6.
   */
  def uniform(a: Int, b: Int) = a + random.nextInt(b + 1 - a)
  def normal() = random.nextGaussian()
  def normal(m: Double) = m + random.nextGaussian()
  def normal(m: Double, s: Double) = m + s*random.nextGaussian()
  /**
   * True with probability rat; a ratio of 0.25 succeeds about one call in four.
   */
  def apply(rat: Ratio): Boolean = uniform(0.0, 1.0) < rat.toDouble

  def double(): Double = random.nextDouble() // [0.0, 1.0)
  def long(): Long = random.nextLong() // [-2^63, 2^63)
  def int(): Int = random.nextInt() // [-2^31, 2^31)
  def bool(): Boolean = random.nextBoolean()

  def noise(x: Double, y: Double): Double = openSimplexNoise.eval(x, y)
  def noise(x: Double, y: Double, z: Double): Double = openSimplexNoise.eval(x, y, z)
  def noise(x: Double, y: Double, z: Double, w: Double): Double = openSimplexNoise.eval(x, y, z, w)
  /**
   * Only x, y and z of the vector are used.
   */
  def noise(v: Vec): Double = openSimplexNoise.eval(v.x, v.y, v.z)
  def noise(v: Vec, w: Double): Double = openSimplexNoise.eval(v.x, v.y, v.z, w)

  /**
   * An empty sequence throws, because nextInt(0) rejects a zero bound; get checks for this first.
   */
  def apply[A](xs: IndexedSeq[A]): A = xs(random.nextInt(xs.size))
  def get[A](xs: IndexedSeq[A]): Option[A] = if (xs.isEmpty) None else Some(apply(xs))
  def iterate[A](xs: IndexedSeq[A]): Iterator[A] = new LSFRIterator(xs, random.nextInt(xs.size))
  def shuffle[A](xs: Iterable[A]): Iterable[A] = random.shuffle(xs)
}
object Rand {
  /**
   * Its seed is fixed, so every run gets the same sequence.
   */
  val defaultDrxRand = Rand(seed = 0L)
}
