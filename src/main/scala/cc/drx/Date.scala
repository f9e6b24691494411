package cc.drx

import java.text.SimpleDateFormat
import java.util.{TimeZone, Locale}
import Predef.{any2stringadd => _, _}

/**
  * Classes and objects for dealing with time: parsing, formatting, etc.
  */
object Date {

  //---------------------------------------------------------------------------//
  // Constructor

  /** Now, in seconds since Unix epoch. Fractional part is seconds. */
  def s = System.currentTimeMillis/1e3

  /** Now, in milliseconds since Unix epoch. */
  def ms: Long = System.currentTimeMillis

  /** Now. */
  def now: Date = fromMs(ms)


  /** From milliseconds since Unix epoch. */
  def fromMs(d: Long): Date = new Date(new java.util.Date(d))

  /** From seconds since Unix epoch. */
  def fromSec(d: Long): Date = fromMs(d * 1000)

  /** The Unix epoch. */
  val epoch: Date = new Date(new java.util.Date(0L))


  //---------------------------------------------------------------------------//
  // Factories

  /** A new date set to now. */
  def apply(): Date = new Date(new java.util.Date)

  /** From milliseconds since Unix epoch. */
  def apply(d: Long): Date = new Date(new java.util.Date(d))

  /** From milliseconds since Unix epoch, truncated to whole milliseconds. */
  def apply(d: Double): Date = new Date(new java.util.Date(d.toLong))


  //---------------------------------------------------------------------------//
  // Date/time parsing

  /** From a krypton date string. */
  def krypton(str: String): Date = Krypton(str).date

  /** From year, month, day, hour, min, s, ms in specified time zone. */
  private def apply(tz: TimeZone, y: Int, M: Int, d: Int, H: Int, m: Int, s: Int, ms: Int): Date = {
    val jcal = java.util.Calendar.getInstance(tz, Locale.US)
    // Calendar months are 0-based, hence M - 1. The calendar is lenient, so out-of-range values
    // roll over instead of failing.
    jcal.set(y, M - 1, d, H, m, s)
    // set(y, M, d, H, m, s) keeps the millisecond field taken from the current time, so it has to
    // be overwritten here.
    jcal.set(java.util.Calendar.MILLISECOND, ms)
    new Date(jcal.getTime)
  }

  /**
   * zone("UTC") does not take the "local" branch, so it never reads Local, which is still null
   * while UTC is being initialized.
   */
  private val UTC   = zone("UTC")
  private val Local = TimeZone.getDefault

  /** Get a time zone.
    *
    * @param str can be local, EDT, or any id understood by TimeZone.getTimeZone
    */
  private def zone(str: String): TimeZone = str match {
    case "local" => Local
    case _ =>
      // Only EDT is mapped, to a fixed -4 h offset with no daylight saving. Other ids go to
      // TimeZone.getTimeZone as given, which yields GMT for an id it does not know.
      val s1 = str.toUpperCase match { case "EDT" => "GMT-04:00"; case _ => str }
      TimeZone.getTimeZone(s1)
  }

  /**
   * The US locale fixes week rules such as WEEK_OF_YEAR, which would otherwise follow the default
   * locale.
   */
  private def jcal: java.util.Calendar = java.util.Calendar.getInstance(UTC, Locale.US)
  private def jcal(tz: String): java.util.Calendar = java.util.Calendar.getInstance(zone(tz), Locale.US)

  /** From year, month, day, hour, min, s, ms in UTC. */
  def apply(y: Int, M: Int, d: Int, H: Int, m: Int, s: Int, ms: Int): Date = Date(UTC, y, M, d, H, m, s, ms)

  /** From year, month, day, hour, min, s in UTC. */
  def apply(y: Int, M: Int, d: Int, H: Int, m:    Int, s: Int): Date = Date(UTC, y, M, d, H, m, s, 0)

  /** From year, month, day, hour, min in UTC. */
  def apply(y: Int, M: Int, d: Int, H: Int, m:       Int): Date = Date(UTC, y, M, d, H, m, 0, 0)

  /** From year, month, day, hour in UTC. */
  def apply(y: Int, M: Int, d: Int, H: Int): Date = Date(UTC, y, M, d, H, 0, 0, 0)

  /** From year, month, day in UTC. */
  def apply(y: Int, M: Int, d: Int): Date = Date(UTC, y, M, d, 0, 0, 0, 0)

  /** From year, month in UTC. */
  def apply(y: Int, M: Int): Date = Date(UTC, y, M, 1, 0, 0, 0, 0)

  /** From year in UTC. */
  def apply(y: Int): Date = Date(UTC, y, 1, 1, 0, 0, 0, 0)

  /** From year, month, day, hour, min, s, ms in specified time zone. */
  def apply(tz: String, y: Int, M: Int, d: Int, H: Int, m: Int, s: Int, ms: Int): Date = Date(zone(tz), y, M, d, H, m, s, ms)

  /** From year, month, day, hour, min, s in specified time zone. */
  def apply(tz: String, y: Int, M: Int, d: Int, H: Int, m:    Int, s: Int): Date = Date(zone(tz), y, M, d, H, m, s, 0)

  /** From year, month, day, hour, min in specified time zone. */
  def apply(tz: String, y: Int, M: Int, d: Int, H: Int, m:       Int): Date = Date(zone(tz), y, M, d, H, m, 0, 0)

  /** From year, month, day, hour in specified time zone. */
  def apply(tz: String, y: Int, M: Int, d: Int, H: Int): Date = Date(zone(tz), y, M, d, H, 0, 0, 0)

  /** From year, month, day in specified time zone. */
  def apply(tz: String, y: Int, M: Int, d: Int): Date = Date(zone(tz), y, M, d, 0, 0, 0, 0)

  /** From year, month in specified time zone. */
  def apply(tz: String, y: Int, M: Int): Date = Date(zone(tz), y, M, 1, 0, 0, 0, 0)

  /** From year in specified time zone. */
  def apply(tz: String, y: Int): Date = Date(zone(tz), y, 1, 1, 0, 0, 0, 0)


  /** From a string, one of:
    *
    *   - milliseconds or seconds since the Unix epoch as a number
    *   - krypton string prefixed by @
    *   - Java's Date.toString format or HTTP format string
    *   - ISO-8601 string
    */
  def apply(str: String): Date = str.trim match {
    case s if isNum(s) =>
      val d = Try(s.toDouble).toOption.getOrElse(Double.NaN)
      d match {
        // Numbers between 3e11 and 1.9e12 are read as milliseconds, and those between 3e8 and
        // 1.9e9 as seconds; both ranges cover roughly mid-1979 to early 2030. Anything else goes
        // to parseIso, including NaN from a string like "1.2.3", so "20150623" is read as a date.
        case x if 3e11 < x && x < 1.9e12 => Date(d)
        case x if 3e8  < x && x < 1.9e9  => Date(d*1e3)
        case _ => parseIso(s).get
      }
    case s if s startsWith "@" => Date.krypton(s)
    case str => Form.autoParse(str) | parseIso(str).get
  }

  private lazy val days = Seq("sun", "mon", "tue", "wed", "thu", "fri", "sat")
  private def isDay(str: String): Boolean = DayOfWeek.parse(str).isDefined

  /** `true` if year is a leap year. */
  def isLeapYear(y: Int) = (y %? 400) || ((y %? 4) && !(y %? 100))

  /** `true` if the string contains only digits, '.', 'E' or 'e'. */
  private def isNum(str: String) = str.forall(c => (c >= '0' && c <= '9') || c == '.' || c == 'E' || c == 'e')

  /** Parse date-time with optional fractional seconds and optional zone.
    * The zone can be Z, -HH:MM, or -HHMM. */
  def parseIso(str: String): Try[Date] = {
    def isZoneChar(c: Char): Boolean = c.isLetter || c == '-' || c == '+' || c.isDigit

    // A trailing Z becomes "+00" so that it lands in the zone part as an offset and is parsed with
    // the X pattern. Left as a letter, it would get the general "z" pattern instead.
    val prep  = if (str.toUpperCase.endsWith("Z")) str.init + "+00" else str

    // separate into datetime and zone parts
    val (t, z) = prep.foldLeft(("", "")) { (acc, c) => acc match { case (t, z) =>
      // Digits go to the date part until a zone has begun. After ten digits (yyyyMMddHH), a
      // letter, sign or digit starts or extends the zone, and separators such as '-', ':', 'T' and
      // '.' are dropped. The 'T' arrives after only eight digits, so it is never taken for a zone.
      // For "2015-06-23T19:20Z" this gives t = "201506231920" and z = "+00".
      if (z == "" && c.isDigit) (t + c, "")
      else if (t.size > 9 && isZoneChar(c)) (t, z + c)
      else (t, z)
    }}

    // Fraction digits are a fraction of a second: ".5" and ".500123" both give 500 ms.
    val tms = if (t.size > 14) t.take(14) + t.drop(14).padTo(3, '0').take(3) else t

    // choose right specificity, e. g. "2015" or "2015-06"
    val fmt = "yyyyMMddHHmmssSSS".take(tms.size) + (
      if (z == "") ""
      else if (z.head != '+' && z.head != '-') "z"
      else "X")

    // Strings with no zone are read in UTC.
    Date.Form(fmt)(tms + z)
  }

  /** Parse date from a string given a format. */
  def parse(fmt: String, str: String): Try[Date] = Form(fmt)(str)

  /** Parse date from a string given a format and a zone. */
  def parse(fmt: String, tz: String, str: String): Try[Date] = Form(fmt, tz)(str)

  /** A format with a resolution matching the span. */
  def format(dt: Time): Format[Date] = Form.resolution(dt)

  //---------------------------------------------------------------------------//
  /** Milliseconds per day as a long. */
  val msPerDay: Long = (24*3600e3).toLong

  /** Seconds per day. */
  val sPerDay: Long = (24*3600).toLong

  /** Ramp with period t. */
  def ramp(t: Time) = ms % t.ms / t.ms


  //---------------------------------------------------------------------------//
  // Calendar

  final class Calendar(val cal: java.util.Calendar) extends AnyVal {
    def y: Int = cal.get(java.util.Calendar.YEAR)
    def M: Int = cal.get(java.util.Calendar.MONTH) + 1
    def month: Month = Month.fromIndex(M)
    def d: Int = cal.get(java.util.Calendar.DAY_OF_MONTH)
    def D: Int = cal.get(java.util.Calendar.DAY_OF_YEAR)
    def w: Int = cal.get(java.util.Calendar.DAY_OF_WEEK)
    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7, so after the - 1 it indexes days, which also starts
     * at Sunday.
     */
    def dayOfWeek: DayOfWeek = DayOfWeek.days(w - 1)
    def W: Int = cal.get(java.util.Calendar.WEEK_OF_YEAR)
    /**
     * HOUR is the 12-hour field, 0 to 11; H gives 0 to 23.
     */
    def h: Int = cal.get(java.util.Calendar.HOUR)
    def H: Int = cal.get(java.util.Calendar.HOUR_OF_DAY)
    def m: Int = cal.get(java.util.Calendar.MINUTE)
    def s: Int = cal.get(java.util.Calendar.SECOND)
    def ms: Int = cal.get(java.util.Calendar.MILLISECOND)
    /**
     * ZONE_OFFSET leaves out any daylight-saving offset.
     */
    def z: Time = cal.get(java.util.Calendar.ZONE_OFFSET).ms

    def am: Boolean = cal.get(java.util.Calendar.AM_PM) == java.util.Calendar.AM
    def pm: Boolean = cal.get(java.util.Calendar.AM_PM) == java.util.Calendar.PM
    def ampm: String = if (am) "am" else "pm"
  }

  object Calendar {
    /** A Java calendar set to the date, in the given time zone. */
    def apply(date: java.util.Date, tz: String = "UTC"): java.util.Calendar = {
      // jcal builds a new Calendar on each call, so each caller gets its own mutable instance.
      val c = Date.jcal(tz)
      c.setTime(date)
      c
    }
  }

  trait DayOfWeek {
    def index: Int
    def name: String = this.toString
    def short: String = this.toString.take(3)

    /** `true` if Saturday, or Sunday. */
    def isWeekend: Boolean = this.index == 0 || index == 6

    /** `true` if not Saturday, or Sunday. */
    def isWeekday: Boolean = !isWeekend

    /** Number of days until that. */
    def deltaTo(that: DayOfWeek): Int = {
      val ds = that.index - this.index
      // Example: Friday (5) to Monday (1) is -4 + 7 = 3. The same day gives 0, never 7.
      if (ds >= 0) ds else ds + 7
    }

    /** Next day of week. */
    final def next: DayOfWeek = DayOfWeek.days(if (index < 6) index + 1 else 0)
    /** Previous day of week. */
    final def prev: DayOfWeek = DayOfWeek.days(if (index > 0) index - 1 else 6)
  }

  case object Sunday    extends DayOfWeek { val index = 0 }
  case object Monday    extends DayOfWeek { val index = 1 }
  case object Tuesday   extends DayOfWeek { val index = 2 }
  case object Wednesday extends DayOfWeek { val index = 3 }
  case object Thursday  extends DayOfWeek { val index = 4 }
  case object Friday    extends DayOfWeek { val index = 5 }
  case object Saturday  extends DayOfWeek { val index = 6 }

  object DayOfWeek {
    /**
     * parse matches by prefix in this order: "t" gives Tuesday, "s" gives Sunday, and an empty
     * string gives Sunday.
     */
    val days = Array(Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday)

    /** Parse day of week. */
    def parse(str: String): Option[DayOfWeek] = days.find(_.name.toLowerCase.startsWith(str.trim.toLowerCase))

    /**
     * Only indices 0 to 6 exist; any other value throws.
     */
    def fromIndex(index: Int): DayOfWeek = days(index)
  }

  trait Month {
    /** Index from 1 to 12. */
    def index: Int
    def name: String = this.toString
    def short: String = this.toString.take(3)

    /** Number of days in this month. */
    def numDays: Int
  }

  object Month {
    val months = Array(January, February, March, April, May, June, July, August, September, October, November, December)

    /**
     * This matches by prefix in month order: "ju" gives June, "ma" gives March, and an empty
     * string gives January.
     */
    def parse(str: String): Option[Month] = months.find(_.name.toLowerCase.startsWith(str.trim.toLowerCase))

    /**
     * This takes 1 to 12; any other value throws.
     */
    def fromIndex(index: Int): Month = months(index - 1)
  }

  case object January   extends Month { val index =  1; val numDays = 31 }
  /**
   * This is fixed at 28; leap years are handled only by isLeapYear.
   */
  case object February  extends Month { val index =  2; val numDays = 28 }
  case object March     extends Month { val index =  3; val numDays = 31 }
  case object April     extends Month { val index =  4; val numDays = 30 }
  case object May       extends Month { val index =  5; val numDays = 31 }
  case object June      extends Month { val index =  6; val numDays = 30 }
  case object July      extends Month { val index =  7; val numDays = 31 }
  case object August    extends Month { val index =  8; val numDays = 31 }
  case object September extends Month { val index =  9; val numDays = 30 }
  case object October   extends Month { val index = 10; val numDays = 31 }
  case object November  extends Month { val index = 11; val numDays = 30 }
  case object December  extends Month { val index = 12; val numDays = 31 }


  /** A date formatter, with ISO-8601 defaults.
    *
    * ISO-8601 etc.
    *   YYYY             eg 1997
    *   YYYY-MM          eg 1997-07
    *   YYYY-MM-DD       eg 1997-07-16
    *   YYYY-MM-DDThhZ       eg 1997-07-16T19Z
    *   YYYY-MM-DDThh:mmZ    eg 1997-07-16T19:20Z
    *   YYYY-MM-DDThh:mm:ssZ eg 1997-07-16T19:20:30Z
    *
    * Compact
    *   YYYYMMDDThhmmss.sssZ eg 19970716T192030.500Z
    *
    * HTTP format, for example for http headers
    *   EEE, dd MMM yyyy HH:mm:ss z   eg Sun, 19 Nov 2000 08:52:00 GMT
    */
  sealed class Form(val formatter: SimpleDateFormat) extends Format[Date] {
    /**
     * SimpleDateFormat holds mutable state, and every factory in Form builds a fresh one. A parse
     * failure becomes a Failure rather than a thrown exception. parse(String) also accepts text
     * with extra characters after the part that matches.
     */
    def apply(s: String): Try[Date] = Try(new Date(formatter.parse(s)))
    def apply(d: Date)  : String    = formatter.format(d.date)

    /** In another zone. */
    def zone(tz: String) = Date.Form(formatter.toPattern, tz)
  }

  object Form {
    private def apply(fmt: String, tz: TimeZone = UTC, lc: Locale = Locale.US): Form  = {
      val sf = new SimpleDateFormat(fmt, lc)
      sf.setTimeZone(tz)
      new Form(sf)
    }

    /** In UTC, US locale. */
    def apply(fmt: String): Form = apply(fmt, UTC)
    /** In the given time zone, US locale. */
    def apply(fmt: String, tz: String): Form = apply(fmt, zone(tz))


    /** ISO-8601 date. */
    def year  = apply("yyyy")

    /** ISO-8601 date. */
    def month = apply("yyyy-MM")

    /** ISO-8601 date. */
    def day   = apply("yyyy-MM-dd")

    /** ISO-8601 date-time. */
    def hour  = apply("yyyy-MM-dd'T'HH'Z'")

    /** ISO-8601 date-time. */
    def minute= apply("yyyy-MM-dd'T'HH:mm'Z'")

    /** ISO-8601 date-time. */
    def sec   = apply("yyyy-MM-dd'T'HH:mm:ss'Z'")

    /** ISO-8601 compatible date-time with millisecond precision. */
    def ms    = apply("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /** ISO-8601 compact. */
    def compact = apply("yyyyMMdd'T'HHmmss.SSS'Z'")

    /** In local time zone. */
    def local = apply("yyyy-MM-dd'T'HH:mm:ssX", Local)

    /** HTTP format, for example for http headers. */
    def http = apply("EEE, dd MMM yyyy HH:mm:ss z")

    /** Java's Date.toString format. */
    def java = apply("EEE MMM dd HH:mm:ss z yyyy", Local)

    /** US date. */
    def usMonthDay = apply("M/d")

    /** US date. */
    def usDay = apply("M/d/yyyy")


    /** Trying the Java and HTTP formats. */
    def autoParse(s: String): Try[Date] = java(s) | http(s)

    /** Format of appropriate resolution. */
    def resolution(dt: Time): Form =
      // Example: a span of 3 days picks Form.day, "yyyy-MM-dd", and a span of 90 minutes picks
      // Form.hour.
      if (dt >= 1.yr) Form.year
      else if (dt >= 1.yr/12) Form.month
      else if (dt >= 1.day) Form.day
      else if (dt >= 1.hr) Form.hour
      else if (dt >= 1.minute) Form.minute
      else if (dt >= 1.s) Form.sec
      else Form.ms
  }

  /** Ordering of dates. */
  implicit object OrderingDate extends Ordering[Date] {
    /**
     * This compares by sign instead of returning the Long difference, which would not fit an Int.
     */
    def compare(a: Date, b: Date) = {
      val dt = b.ms - a.ms
      if (dt > 0) -1 else if (dt < 0) +1 else 0
    }
  }

  /** A format for dates. */
  implicit object FormatDate extends Format[Date] {
    /**
     * This uses the JVM default zone, unlike toString, which prints UTC.
     */
    def apply(v: Date) = v.isoLocal
  }

  /** Dates can be parsed from strings. */
  implicit object ParsableDate extends Parsable[Date] {
    /**
     * This throws when Date(string) cannot parse the input.
     */
    override def apply(string: String): Date = Date(string)
  }

}


/** Date, a point in time. */
final case class Date(date: java.util.Date) extends AnyVal with Ordered[Date] {
  import Date._

  // format helpers: ISO
  def isoYr: String       = Form.year(this)
  def isoDay: String      = Form.day(this)
  def iso: String         = Form.sec(this)
  def isoHour: String     = Form.hour(this)
  def isoMinute: String   = Form.minute(this)
  def isoMs: String       = Form.ms(this)
  def isoCompact: String  = Form.compact(this)
  def isoLocal: String    = Form.local(this)

  // format helpers: other
  def rfcJava: String     = Form.java(this)
  def rfcHttp: String     = Form.http(this)

  /** Thu Jul 21. */
  def niceWork = {
    // The calendar is in UTC, so day, month and weekday are UTC values. %-2d pads the day to two
    // characters on the right, for example "Thu Jul 1 ".
    val d = new Calendar(this.cal)
    d.dayOfWeek.short + " " + d.month.short + " " + f"${d.d}%-2d"
  }

  /** For example "7/15". */
  def usMonthDay: String  = Form.usMonthDay(this)
  /** For example "7/15/2015". */
  def usDay: String       = Form.usDay(this)

  /** Format this date. */
  def %(fmt: String): String = this.format(fmt)

  private def lowerAMPM(s: String) = s.replace("AM", "am").replace("PM", "pm")

  /** Format this date. */
  def format(fmt: String): String = Date.Form(fmt)(this)
  /** Format this date. */
  def format(fmt: String, tz: String): String = Date.Form(fmt, tz)(this)
  /** Format this date. */
  def format(f: Form): String = f(this)

  override def toString: String = "Date(" + iso + ")"

  /** A short, fuzzy description of distance from now. */
  def toRelativeString: String = {
    // dt is positive when this date is in the past.
    val dt = Date.now - this
    dt.abs.format(dt, 0) + (if (dt > 0.s) " ago" else " from now")
  }


  //------------------------------------------------------------------------//
  // Binding operators

  /** For creating date bounds. */
  def ~(that: Date): Bound[Date] = if (this < that) Bound(this, that) else Bound(that, this)

  /** This time, plus some slop time. */
  def ~>(time: Time): Bound[Date] = Bound(this, this + time)

  /** +/- an amount of time. */
  def +-(time: Time): Bound[Date] = Bound(this - time/2, this + time/2)


  //------------------------------------------------------------------------//

  /** Later by some time. */
  def +(time: Time): Date = Date(this.ms + time.ms)

  /** Earlier by some time. */
  def -(time: Time): Date = Date(this.ms - time.ms)

  /** Time between two dates as a Time. */
  def -(that: Date): Time = new Time((this.ms - that.ms) * 0.001)

  /** Comparison. */
  def compare(that: Date): Int = if (this.date before that.date) -1 else if (this.date after that.date) +1 else 0

  /** Calendar conversion, in UTC time zone by default. */
  def cal: java.util.Calendar = Calendar(this.date)

  /** Calendar conversion, in specified time zone. */
  def cal(tz: String): java.util.Calendar = Calendar(this.date, tz)

  /** Day of week. */
  def dayOfWeek: DayOfWeek = new Calendar(this.cal).dayOfWeek

  /** Milliseconds since Unix epoch. */
  def epoch: Long = this.ms
  /** Milliseconds since Unix epoch. */
  def ms: Long = date.getTime
  /** Seconds since Unix epoch. */
  def s: Long = date.getTime / 1000

  /** Current phase of a ramp in time of some period. */
  def ramp(t: Time) = (Date.ms - this.ms) % t.ms / t.ms

  /** Krypton string. */
  def krypton = Krypton(this)

  /** Round down to last midnight UTC. */
  def floorDay: Date = Date(java.lang.Math.floorDiv(this.ms, Date.msPerDay) * Date.msPerDay)

  /** Round to nearest, as determined by the scale of dt. */
  def round(dt: Time): Date = {
    val dt0 = dt.abs
    val c = new Calendar(this.cal("UTC"))
    // Rounding can produce out-of-range fields, which the lenient Calendar rolls over. For
    // example, 2015-12-20 rounded to months gives month 13, which is 2016-01-01, and June 30 at
    // 13:00 rounded to days gives June 31, which is July 1.
    if (dt0 >= 100.yr)        Date((c.y/100.0).round.toInt*100)
    else if (dt0 >= 10.yr)    Date((c.y/10.0).round.toInt*10)
    else if (dt0 >= 1.yr)     Date((c.y + c.D/365.24).round.toInt)
    else if (dt0 >= 1.yr/12 ) Date(c.y, (c.M + c.d/30.0).round.toInt)
    else if (dt0 >= 1.day)    Date(c.y, c.M, (c.d + c.H/24.0).round.toInt)
    else if (dt0 >= 1.hr)     Date(c.y, c.M, c.d, (c.H + c.m/60.0).round.toInt)
    else if (dt0 >= 1.minute) Date(c.y, c.M, c.d, c.H, (c.m + c.s/60.0).round.toInt)
    else if (dt0 >= 1.s)      Date(c.y, c.M, c.d, c.H, c.m, (c.s + c.ms/1e3).round.toInt)
    else                      Date(c.y, c.M, c.d, c.H, c.m, c.s, c.ms)
  }

  /** The most compact ISO-8601 string representing a span. */
  def format(dt: Time): String = Date.Form.resolution(dt.abs).apply(this)
}
