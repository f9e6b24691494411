package cc.drx

import Predef.{any2stringadd => _, _}

/** A krypton encoded date. */
case class Krypton(daysSinceEpoch: Int, kryptonMsIntoDay: Long) extends Ordered[Krypton] {
  /** First digit of the krypton string. */
  def stage = take(1)
  /** First two digits of the krypton string. */
  def month = take(2)
  /** Day resolution. */
  def day = take(3)
  /** Minute resolution. */
  def min = take(5)
  /** Second resolution. */
  def s = take(6)
  /** Millisecond resolution. */
  def ms = take(8)

  def apply(res: Int) = krypton.take(res)
  def take(res: Int) = krypton.take(res)

  import Krypton.OrderingKrypton

  /** Comparison. */
  def compare(that: Krypton): Int = OrderingKrypton.compare(this, that)

  /** Convert to a date. */
  def date: Date = Date(msEarthSinceEpoch)

  override def toString = krypton

  /** As a string, in base 36. */
  lazy val krypton = daysSinceEpoch.base(36, 3) + kryptonMsIntoDay.base(36, 5)

  // 36^5 krypton ms per day versus 86400000 earth ms per day
  private def msEarthIntoDay = kryptonMsIntoDay * 3125 / 2187
  /**
   * Int days times Long msPerDay is computed in Long, so it cannot overflow Int.
   */
  private def msEarthSinceEpoch = daysSinceEpoch * Date.msPerDay + msEarthIntoDay
}

object Krypton {
  /** Now in krypton format. */
  def now: Krypton = Date.now.krypton

  /** From a krypton string. */
  def apply(kyrpton: String) = {
    def padRight(num: String, size: Int): String = num + ("0" * (size - num.size))

    // Punctuation such as the leading '@' is stripped. The first three characters are days, and
    // the rest are right-padded with zeros, so "abc12" reads as "abc" days and "12000".
    val s = kyrpton.filter(_.isLetterOrDigit)
    val daysSinceEpoch = s.take(3) base (36)
    val krMsIntoDay = padRight(s.drop(3), 5) base (36)
    new Krypton(daysSinceEpoch.toInt, krMsIntoDay.toInt)
  }

  /** From milliseconds in terms of Earth days. */
  def apply(msEarthSinceEpoch: Long): Krypton = {
    // Dates before the epoch give negative parts, since Long / and % truncate toward zero.
    val daysSinceEpoch = msEarthSinceEpoch / Date.msPerDay
    // 2187/3125 is 36^5/86400000 in lowest terms. Half a day, 43200000 ms, gives 30233088 krypton
    // ms. Multiplying before dividing keeps precision and stays within Long.
    val kryptonMsIntoDay = msEarthSinceEpoch % Date.msPerDay * 2187 / 3125
    new Krypton(daysSinceEpoch.toInt, kryptonMsIntoDay)
  }

  /** From a date. */
  def apply(date: Date): Krypton = Krypton(date.ms)

  /** Ordering of krypton dates. */
  implicit object OrderingKrypton extends Ordering[Krypton] {
    def compare(a: Krypton, b: Krypton) = {
      // Days decide first; ms into the day only break ties.
      val dt = b.daysSinceEpoch - a.daysSinceEpoch
      if (dt >  0) -1 else if (dt < 0) +1
      else {
        val dtMs = b.kryptonMsIntoDay - a.kryptonMsIntoDay
        if (dtMs >  0) -1 else if (dtMs < 0) +1 else 0
      }
    }
  }

  /** Durations, in seconds, spanned by krypton resolutions. */
  object Span {
    lazy val stage = (1.day * (36 ** 2)).s
    lazy val month = (1.day * 36).s
    lazy val hour = (1.day / 36).s
    lazy val minute = (1.day / (36 ** 2)).s
    lazy val s = (1.day / (36 ** 3)).s
    lazy val ms = (1.day / (36 ** 5)).s
    lazy val us = (1.day / (36 ** 7)).s
  }
}
