package cc.drx

case class DateCivil(y: Int, m: Int, d: Int):

  inline def date: Date2 =
    Date2(epochDay * Date2.msPerDay)

  /** {{{
    * scala> DateCivil(1969, 12, 13).epochDay
    * res11: Int = -19
    * scala> DateCivil(1970, 1, 1).epochDay
    * res2: Int = 0
    * scala> DateCivil(2020, 5, 17).epochDay
    * res7: Int = 18399
    * scala> DateCivil(2020, 5, 17).epochDay
    * res7: Int = 18399
    * }}}
    */
  final def epochDay: Int =
    // days from civil date, counted in 400-year eras from 0000-03-01
    val yp = if m > 2 then y else y - 1
    // Counting months from March puts the leap day last in the year, which lets the (153 * mp + 2)
    // / 5 formula give the day offsets.
    val mp = if m > 2 then m - 3 else m + 9
    // Floors toward negative infinity, so yoe stays in 0..399.
    val era = (if yp >= 0 then yp else yp - 399) / 400
    val yoe = yp - era * 400
    val doy = (153 * mp + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // Uses 146097 days per 400-year era and 719468 days from 0000-03-01 to 1970-01-01. Example:
    // 1970-01-01 gives era 4 and doe 135080, and 584388 + 135080 - 719468 = 0.
    era * 146097 + doe - 719468

  def isoYear: String =
    f"$y%04d"

  def isoMonth: String =
    f"$y%04d-$m%02d"

  def isoDay: String =
    f"$y%04d-$m%02d-$d%02d"

  def iso: String =
    isoDay

  def month: Date.Month =
    Date.Month.fromIndex(m)

end DateCivil

/** Note that this `unapply` operates over [[Date2]] instead of
  * [[Long]], so as to make pattern matching easier.
  *
  * {{{
  * scala> val date = Date2(-19 * Date2.msPerDay)
  * date: Date2 = Date2(1969-12-13T00:00:00Z)
  *
  * scala> val DateCivil(y, m, d) = date
  * y: Int = 1969
  * m: Int = 12
  * d: Int = 13
  * }}}
  */
object DateCivil:

  def apply(epochDay: Int): DateCivil =
    // civil date from days, counted in 400-year eras from 0000-03-01
    val z = epochDay + 719468
    // Floor division for negative days keeps doe in 0..146096.
    val era = (if z >= 0 then z else z - 146096) / 146097
    val doe = z - era * 146097
    // Subtracts leap days so that the last day of an era still maps to yoe 399.
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val month = mp + (if mp < 10 then 3 else -9)
    // January and February belong to the following civil year.
    val year = yoe + era * 400 + (if month <= 2 then 1 else 0)
    val day = doy - (153 * mp + 2) / 5 + 1
    DateCivil(year, month, day)

  def isLeapYear(year: Int): Boolean =
    year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)

  private val commonMonthDays: Array[Int] = Array(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

  /**
   * month must be 1..12, otherwise the array index throws.
   */
  def lastDayOfMonth(year: Int, month: Int): Int =
    if month != 2
    then commonMonthDays(month - 1)
    else if isLeapYear(year)
    then 29
    else 28

  /**
   * Always matches, because every Date2 has a civil date.
   */
  def unapply(date: Date2): Option[(Int, Int, Int)] =
    val civil = date.civil
    Option((civil.y, civil.m, civil.d))
