/*
 * Stores a UTC instant as milliseconds since the epoch. The value is split into a floored day
 * number, which DateCivil turns into a calendar date, and a remainder within that day, which
 * DateTime24 turns into clock fields; the ISO strings join the two. The companion builds dates by
 * the reverse path and supplies givens that let Date2 serve as a Bound endpoint and step, and as a
 * format and an ordering.
 */
package cc.drx

case class Date2(ms: Long) extends AnyVal with Ordered[Date2] {
  /**
   * Floor division keeps days before the epoch correct: ms = -1 gives day -1 (1969-12-31), not 0,
   * and msInDay then gives 86,399,999.
   */
  private inline def epochDay: Int =
    java.lang.Math.floorDiv(ms, Date2.msPerDay).toInt

  private inline def msInDay: Long =
    java.lang.Math.floorMod(ms, Date2.msPerDay)

  def civil: DateCivil =
    DateCivil(epochDay)

  def y: Int = civil.y
  def d: Int = civil.d

  inline def m: Int = civil.m
  inline def month: Date.Month =
    civil.month

  private inline def time: DateTime24 =
    DateTime24(msInDay)

  /**
   * Day 0 (1970-01-01) gives 4, a Thursday. The second branch keeps earlier days within 0..6: day
   * -5 gives 0 + 6 = 6 (Saturday), and day -11 gives -6 + 6 = 0 (Sunday).
   */
  def dowIndex: Int =
    //0 for Sunday
    val z = epochDay
    if z >= -4
    then (z + 4) % 7
    else (z + 5) % 7 + 6

  def dayOfWeek: Date.DayOfWeek =
    Date.DayOfWeek.fromIndex(dowIndex)

  inline def dow: Date.DayOfWeek =
    dayOfWeek

  /**
   * A positive n counts forward and a negative n counts backward. The weekday delta is wrapped
   * into that direction, then |n| - 1 whole weeks are added, so n = 2 gives the second matching
   * weekday.
   */
  def get(that: Date.DayOfWeek, n: Int = 1): Date2 =
    val d = this.dow.deltaTo(that)
    val weekShift = (n.abs - 1) * 7
    val daysTo =
      if n > 0
      then
        (if d < 0 then d + 7 else d) + weekShift
      else
        (if d > 0 then d - 7 else d) - weekShift
    Date2(ms + daysTo * Date2.msPerDay)

  /**
   * When the current day already is the requested weekday, the count grows by one in magnitude, so
   * the result moves a week away instead of staying put.
   */
  def next(that: Date.DayOfWeek, n: Int = 1): Date2 =
    val week = this.dow
    val nOffset = if week == that then 1 else 0
    get(that, n.sign * (n.abs + nOffset))

  def prev(that: Date.DayOfWeek, n: Int = 1): Date2 =
    next(that, -n)

  def isoZone: String = "Z"

  def isoYear: String =
    civil.isoYear

  def isoDay: String =
    civil.isoDay

  def isoMin: String =
    s"${civil.isoDay}T${time.isoMin}$isoZone"

  def isoSec: String =
    s"${civil.isoDay}T${time.isoSec}$isoZone"

  def isoMs: String =
    s"${civil.isoDay}T${time.isoMs}$isoZone"

  def iso: String =
    isoSec

  override def toString: String =
    s"Date2(${iso})"

  import Bound.{given,*}

  /**
   * Puts the endpoints in ascending order, so either argument order gives the same Bound.
   */
  def ~(that: Date2): Bound[Date2] =
    if this < that
    then Bound(this, that)
    else Bound(that, this)

  def ~>(time: Time): Bound[Date2] =
    Bound(this, this + time)

  def +-(time: Time): Bound[Date2] =
    Bound(this - time / 2, this + time / 2)

  def +(time: Time): Date2 =
    Date2(ms + time.ms)

  def -(time: Time): Date2 =
    Date2(ms - time.ms)

  /**
   * Scales the millisecond difference to seconds, e.g. dates 1500 ms apart give Time(1.5).
   */
  def -(that: Date2): Time =
    Time((ms - that.ms) * 0.001)

  override def compare(that: Date2): Int =
    if this.ms < that.ms
    then -1
    else
      if this.ms > that.ms
      then 1
      else 0

  /**
   * Division truncates toward zero, so before the epoch these round to a later time, unlike the
   * floored day used by civil.
   */
  def roundDay: Date2 =
    Date2(ms / Date2.msPerDay * Date2.msPerDay)

  def roundHour: Date2 =
    Date2(ms / DateTime24.msPerHour * DateTime24.msPerHour)

  def roundMin: Date2 =
    Date2(ms / DateTime24.msPerMin * DateTime24.msPerMin)

  def roundSec: Date2 =
    Date2(ms / DateTime24.msPerSec * DateTime24.msPerSec)

}

object Date2:
  inline def ms: Long =
    System.currentTimeMillis

  inline def fromMs(d: Long): Date2 = Date2(d)
  inline def fromSec(d: Long): Date2 = fromMs(d * 1000)

  inline def now: Date2 = fromMs(ms)

  inline def epoch: Date2 = Date2(0L)

  inline def apply(d: Double): Date2 = Date2(d.toLong)

  inline def apply(year: Int): Date2 =
    apply(year, 1, 1)

  inline def apply(year: Int, month: Int): Date2 =
    apply(year, month, 1)

  inline def apply(year: Int, month: Int, day: Int): Date2 =
    DateCivil(year, month, day).date

  inline def apply(year: Int, month: Int, day: Int, hour: Int): Date2 =
    apply(year, month, day, hour, 0, 0, 0)

  inline def apply(year: Int, month: Int, day: Int, hour: Int, min: Int): Date2 =
    apply(year, month, day, hour, min, 0, 0)

  inline def apply(year: Int, month: Int, day: Int, hour: Int, min: Int, sec: Int): Date2 =
    apply(year, month, day, hour, min, sec, 0)

  /**
   * Adds the time part to the day's first millisecond, so an hour of 25 spills into the next day.
   */
  inline def apply(year: Int, month: Int, day: Int, hour: Int, min: Int, sec: Int, ms: Int): Date2 =
    Date2(
      DateCivil(year, month, day).epochDay * Date2.msPerDay
        + DateTime24(hour, min, sec, ms).msInDay
    )

  /**
   * Counts from the first of the month, so with n = 1 the first itself is returned when it falls
   * on that weekday.
   */
  inline def apply(year: Int, month: Int, day: Date.DayOfWeek, n: Int): Date2 =
    DateCivil(year, month, 1).date.get(day, n)

  inline def apply(year: Int, day: Date.DayOfWeek, n: Int): Date2 =
    DateCivil(year, 1, 1).date.get(day, n)

  inline def apply(year: Int, month: Int, day: Date.DayOfWeek): Date2 =
    DateCivil(year, month, 1).date.get(day, 1)

  inline def apply(year: Int, day: Date.DayOfWeek): Date2 =
    DateCivil(year, 1, 1).date.get(day, 1)

  given BoundableDate2: Bound.Boundable[Date2] with
    type BoundType = Date2

    extension (min: Date2)
      def gain(max: Date2): Double =
        (max.ms.toDouble / min.ms).abs
      def dist(max: Date2): Double =
        (max.ms - min.ms).toDouble.abs
      /**
       * Gives the fraction of the span where x lies: min 0, max 1000 and x 250 give 0.25.
       * interpolate maps such a fraction back to a date.
       */
      def ratioOf(max: Date2)(x: Date2): Double =
        (x.ms - min.ms).toDouble / (max.ms - min.ms).toDouble
      def interpolate(max: Date2)(ratio: Double): Date2 =
        Date2((min.ms + ratio * (max.ms - min.ms)).toLong)
      def lessThan(max: Date2): Boolean = min.ms < max.ms
      def toString(max: Date2): String =
        f"Bound(${Time(min.dist(max) * 0.001).format}%8s from ${min.iso} to ${max.iso})"

  given BoundDate2Step: Bound.BoundStep[Date2] with
    type BoundType = Date2
    extension (a: BoundType)
      def next(stepSize: Time): BoundType =
        a + stepSize

  given FormatDate2: Format[Date2] with
    def apply(x: Date2): String = x.iso

  given OrderingDate2: Ordering[Date2] with
    def compare(x: Date2, y: Date2): Int =
      x.ms.compare(y.ms)

  /**
   * This is 86,400,000 ms. The product fits in Int before it widens to Long.
   */
  inline def msPerDay: Long =
    24 * 3600 * 1000

end Date2
