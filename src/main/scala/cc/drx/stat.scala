/*
 * Accumulates summary statistics one sample at a time as immutable values: each + returns a new
 * Stat with the count, mean, sum of squared deviations (m2), min and max updated in one pass.
 * StatVec keeps one Stat per Vec component and feeds all three on every +.
 */
package cc.drx

//————————————————————————————————————————————————————————————————————————————————————————————————————————————————————
// Stat
//————————————————————————————————————————————————————————————————————————————————————————————————————————————————————
trait StatTrait[A] {
  def count : Long
  def std   : A
  def mean  : A
  def min   : A
  def max   : A
  override def toString = "StatTrait(count:%s min:%s max:%s mean:%s std:%s)".format(count, min, max, mean, std)
}

/** Running count, mean, sample std, min and max of Doubles (Welford's update). */
case class Stat(count: Long = 0, mean: Double = Double.NaN, m2: Double = 0, min: Double = Double.NaN, max: Double = Double.NaN)
    extends StatTrait[Double] {
  /**
   * Sample std divides m2 by count-1; fewer than two samples give 0.0, while mean, min and max
   * stay NaN until the first sample.
   */
  def std: Double = if (count > 1) math.sqrt(m2 / (count - 1)) else 0.0
  def +(x: Double): Stat =
    // The first sample seeds mean, min and max directly, so the NaN defaults never enter min/max.
    if (count == 0) Stat(1, x, 0, x, x)
    else {
      val n = count + 1
      val d = x - mean
      val m = mean + d / n
      // Adding 4 after 2: n=2, d=2, m=3, m2=0+2*(4-3)=2, giving std sqrt(2/1)≈1.414.
      Stat(n, m, m2 + d * (x - m), min min x, max max x)
    }
}

/** Stat of each component of Vecs. */
case class StatVec(xs: Stat = Stat(), ys: Stat = Stat(), zs: Stat = Stat()) extends StatTrait[Vec] {
  /**
   * Taken from xs alone; + always updates all three components, so their counts stay equal.
   */
  def count: Long = xs.count
  def std: Vec = Vec(xs.std, ys.std, zs.std)
  def mean: Vec = Vec(xs.mean, ys.mean, zs.mean)
  def min: Vec = Vec(xs.min, ys.min, zs.min)
  def max: Vec = Vec(xs.max, ys.max, zs.max)
  def +(v: Vec): StatVec = StatVec(xs + v.x, ys + v.y, zs + v.z)
}
