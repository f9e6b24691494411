/*
 * Builds evenly spaced tick values over a scale's domain multiplied by gain. The spacing is
 * rounded to 1, 2, 5 or 10 times a power of ten, the bounds are widened to multiples of it, and
 * each value is divided by gain again.
 */
package cc.drx

class Ticks(scale: Scale.Quantitative[Double, Double], n: Int, gain: Double)
           extends Iterable[Double] {
  
  val min = scale.domain.min * gain
  val max = scale.domain.max * gain
  
  // rounds to 1, 2, 5 or 10 times a power of ten
  private def nice(range: Double, round: Boolean): Double = {
    val exp = math.floor(math.log10(range))
    val frac = range / math.pow(10, exp)
    val niceFrac: Double =
      if (round)
        if      (frac < 1.5) 1
        else if (frac < 3  ) 2
        else if (frac < 7  ) 5
        else                 10
      else
        if      (frac < 1) 1
        else if (frac < 2) 2
        else if (frac < 5) 5
        else               10;
    
    niceFrac * math.pow(10, exp);
  }

  private val range = nice(max - min, false)
  /**
   * For example, with domain 0..7 and n 5, the range rounds up to 10, and 10/4 = 2.5 rounds to 2,
   * giving ticks 0, 2, 4, 6, 8.
   */
  val spacing = nice(range/(n - 1), true)
  val niceMin = math.floor(min/spacing) * spacing
  val niceMax = math.ceil(max/spacing) * spacing
  val niceN = ((niceMax - niceMin)/spacing).toInt + 1
  
  def iterator =
    for {
      i     <- Range(0, niceN).iterator
      value =  niceMin + spacing * i
      if value <= niceMax
    } yield value / gain
}
