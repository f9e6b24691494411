/*
 * Wraps a Double as a value class for three quantities: a span of time in seconds, a frequency in
 * hertz, and an angle in radians. Each one is ordered and can be scaled by a Double through
 * BaseValue. Time converts to other units with the second-based constants in its companion, and
 * format picks a display unit from a list sorted largest first. Time and Frequency turn into each
 * other through inv. Each companion turns a plain Double into its type implicitly. The Time and
 * Frequency companions also give a Boundable instance, which Bound uses to interpolate between a
 * min and a max.
 */
package cc.drx

import java.util.concurrent.ScheduledThreadPoolExecutor
import scala.concurrent.duration.{FiniteDuration, NANOSECONDS}

/** A value that can be scaled, so that `2 * Time(3)` works from the number's side too. */
trait BaseValue[A] extends Any { def *(k: Double): A }

/** A span of time in seconds. */
final class Time(val s: Double) extends AnyVal with Ordered[Time] with BaseValue[Time] {
  /**
   * Smaller units multiply by how many fit in a second, so 0.25 s gives ms = 250.0.
   */
  def ms: Double = s * 1e3
  def us: Double = s * 1e6
  def ns: Double = s * 1e9
  /**
   * Larger units divide by their length in seconds, so 7200 s gives hr = 2.0.
   */
  def minute: Double = s / Time.minute
  def hr: Double = s / Time.hr
  def day: Double = s / Time.day
  def month: Double = s / Time.month
  def yr: Double = s / Time.yr

  def +(that: Time): Time = new Time(s + that.s)
  def -(that: Time): Time = new Time(s - that.s)
  def *(k: Double): Time = new Time(s * k)
  def /(k: Double): Time = new Time(s / k)
  /** The DummyImplicit keeps this apart from /(Double), which erases alike. */
  def /(that: Time)(implicit d: DummyImplicit): Double = s / that.s
  def unary_- : Time = new Time(-s)
  def abs: Time = new Time(s.abs)
  /**
   * java.lang.Double.compare, unlike <, gives a total order: NaN sorts above every number and -0.0
   * below 0.0.
   */
  def compare(that: Time): Int = java.lang.Double.compare(s, that.s)

  /**
   * Plain Double division, so 0.5 s gives 2 Hz and a zero span gives an infinite frequency.
   */
  def inv: Frequency = new Frequency(1.0 / s)

  def sleep(): Unit = Time.sleep(this)
  def delay[A](f: => A)(implicit ex: ScheduledThreadPoolExecutor): Future[A] = Repeater.delay(this)(f)

  /** In the unit that suits the size of scale, e.g. 1.5 hours with 2 digits is "1.50hr". */
  def format(scale: Time, digits: Int): String = {
    val size = scale.s.abs
    // The largest unit not above size wins. For 5400 s, yr and day fail and hr (3600) matches. A
    // zero size falls back to seconds, while sizes under 1 ns, and NaN, fall through to ns.
    val (k, unit) = Time.units.find(size >= _._1).getOrElse(if (size == 0) (1.0, "s") else Time.units.last)
    // digits goes into the format pattern, so 2 digits with hr gives "%.2fhr" applied to 5400 /
    // 3600, which is "1.50hr".
    s"%.${digits}f$unit".format(s / k)
  }
  def format: String = format(this, 2)
  override def toString: String = format
}

object Time {
  val ns = 1e-9
  val us = 1e-6
  val ms = 1e-3
  val minute = 60.0
  val hr = 3600.0
  val day = 86400.0
  /** The Julian year of 365.25 days. */
  val yr = 365.25 * day
  val month = yr / 12
  private val units = List(yr -> "yr", day -> "day", hr -> "hr", minute -> "min", 1.0 -> "s", ms -> "ms", us -> "us", ns -> "ns")

  def apply(s: Double): Time = new Time(s)
  /**
   * Thread.sleep rejects negative arguments, so negative times become 0. toLong drops fractions of
   * a millisecond.
   */
  def sleep(t: Time): Unit = Thread.sleep((t.ms max 0).toLong)

  /** Seconds given where a Time is expected, e.g. `30.hz.inv` or `1.day`. */
  implicit def fromDouble(s: Double): Time = new Time(s)
  /**
   * Nanoseconds are truncated to a Long, so 1.5 ns becomes 1 ns.
   */
  implicit def toDuration(t: Time): FiniteDuration = FiniteDuration(t.ns.toLong, NANOSECONDS)

  implicit object BoundableTime extends Bound.Boundable[Time] {
    /**
     * ratio 0 gives min, 1 gives max, and 0.5 gives the midpoint; ratios outside 0 to 1
     * extrapolate.
     */
    def interpolate(min: Time, max: Time, ratio: Double) = min + (max - min) * ratio
    /**
     * The inverse of interpolate: x = 3 s between 2 s and 6 s gives 0.25.
     */
    def ratioOf(min: Time, max: Time, x: Time) = (x - min) / (max - min)
    def lessThan(a: Time, b: Time) = a < b
    override def dist(min: Time, max: Time) = math.abs((max - min).s)
    /**
     * The ratio of the ends, so 1 s to 10 s gives 10. A zero min gives an infinite gain.
     */
    override def gain(min: Time, max: Time) = math.abs(max.s / min.s)
  }
}

/** A frequency in hertz. */
final class Frequency(val hz: Double) extends AnyVal with Ordered[Frequency] with BaseValue[Frequency] {
  def inv: Time = new Time(1.0 / hz)
  def *(k: Double): Frequency = new Frequency(hz * k)
  def compare(that: Frequency): Int = java.lang.Double.compare(hz, that.hz)
  override def toString: String = s"${hz}Hz"
}

object Frequency {
  def apply(hz: Double): Frequency = new Frequency(hz)
  implicit def fromDouble(hz: Double): Frequency = new Frequency(hz)

  implicit object BoundableFrequency extends Bound.Boundable[Frequency] {
    /**
     * Linear in hertz, like the Time instance.
     */
    def interpolate(min: Frequency, max: Frequency, ratio: Double) = new Frequency(min.hz + (max.hz - min.hz) * ratio)
    def ratioOf(min: Frequency, max: Frequency, x: Frequency) = (x.hz - min.hz) / (max.hz - min.hz)
    def lessThan(a: Frequency, b: Frequency) = a < b
    override def dist(min: Frequency, max: Frequency) = math.abs(max.hz - min.hz)
    override def gain(min: Frequency, max: Frequency) = math.abs(max.hz / min.hz)
  }
}

/** An angle in radians. */
final class Angle(val rad: Double) extends AnyVal with Ordered[Angle] with BaseValue[Angle] {
  def deg: Double = rad * rad2deg
  /** Wrapped into 0 until 2π, so -60° becomes 300°. */
  def norm: Angle = { val r = rad % tau; new Angle(if (r < 0) r + tau else r) }
  def *(k: Double): Angle = new Angle(rad * k)
  def compare(that: Angle): Int = java.lang.Double.compare(rad, that.rad)
  /**
   * Shown in degrees, so π/2 prints as 90.00°.
   */
  override def toString: String = f"$deg%.2f°"
}

object Angle {
  def apply(rad: Double): Angle = new Angle(rad)
  implicit def fromDouble(rad: Double): Angle = new Angle(rad)
}
