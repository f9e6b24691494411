/*
 * Holds a time of day as hour, minute, second and millisecond fields, with ISO text forms and
 * conversion to and from a millisecond-in-day count.
 */
package cc.drx

case class DateTime24(hour: Int, min: Int, sec: Int, ms: Int) {

  def isoMin: String =
    f"$hour%02d:$min%02d"

  def isoSec: String =
    f"$hour%02d:$min%02d:$sec%02d"

  def isoMs: String =
    f"$hour%02d:$min%02d:$sec%02d.$ms%03d"

  inline def msInDay: Long =
    hour * DateTime24.msPerHour
      + min * DateTime24.msPerMin
      + sec * DateTime24.msPerSec
      + ms
}

object DateTime24:
  inline val msPerHour = 3600 * 1000L
  inline val msPerMin = 60 * 1000
  inline val msPerSec = 1000

  /**
   * Splits the count by hour, then minute, then second: 3,723,004 gives 1, 2, 3 and 4, which isoMs
   * shows as 01:02:03.004.
   */
  def apply(msInDay: Long): DateTime24 = {
    val (h, msInHour) = msInDay.divMod(msPerHour)
    val (m, msInMin)  = msInHour.divMod(msPerMin)
    val (s, ms)       = msInMin.divMod(msPerSec)
    DateTime24(h.toInt, m.toInt, s.toInt, ms.toInt)
  }
