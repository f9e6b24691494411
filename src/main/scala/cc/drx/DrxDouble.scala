/*
 * Adds numeric helpers to a Double: trig in radians and degrees, logs and powers, clamping,
 * rounding division, approximate error functions, raw-bit encoding, and unit suffixes that scale v
 * or wrap it in a Vec, Complex or Ratio. Nearly every method is a pure expression on v. Repetition
 * rounds or truncates v to a Long and delegates to the Long helpers. The companion rebuilds a
 * Double from its bits or from eight big-endian bytes read through DrxLong.
 */
package cc.drx

final class DrxDouble(val v:Double) extends AnyVal {

  // trig
  @inline def sin = math.sin(v)
  @inline def cos = math.cos(v)
  @inline def tan = math.tan(v)
  @inline def sin2 = {val t = math.sin(v); t * t}
  @inline def cos2 = {val t = math.cos(v); t * t}
  @inline def tan2 = {val t = math.tan(v); t * t}
  @inline def asin = math.asin(v)
  @inline def acos = math.acos(v)
  @inline def atan = math.atan(v)

  @inline def sinh = math.sinh(v)
  @inline def cosh = math.cosh(v)
  @inline def tanh = math.tanh(v)
  /**
   * Inverse hyperbolics use their log forms, so asinh(0) = log(1) = 0. acosh needs v >= 1 or the
   * sqrt gives NaN, and atanh is finite only for -1 < v < 1.
   */
  @inline def asinh = math.log(v+math.sqrt(v*v+1.0))
  @inline def acosh = math.log(v+math.sqrt(v*v-1.0))
  @inline def atanh = math.log((1.0+v) / (1.0-v)) / 2.0

  // degrees
  @inline def atan2(a:Double) = math.atan2(v, a)
  @inline def hypot(a:Double) = math.hypot(v, a)
  @inline def sind = math.sin(v * deg2rad)
  @inline def cosd = math.cos(v * deg2rad)
  @inline def tand = math.tan(v * deg2rad)
  @inline def asind = math.asin(v) * rad2deg
  @inline def acosd = math.acos(v) * rad2deg
  @inline def atand = math.atan(v) * rad2deg

  // unary ops
  @inline def inv = 1.0 / v
  @inline def neg = -v
  @inline def not = 1.0-v
  @inline def prev:Double = v-1.0
  @inline def next:Double = v+1.0
  /**
   * Applies f to the magnitude, then restores the sign of v: -4 mapped with sqrt gives -2.
   */
  @inline def mapAbs(f:(Double)=>Double):Double = f(v.abs).abs*v.sign
  @inline def isUnreal = java.lang.Double.isNaN(v) || java.lang.Double.isInfinite(v)
  @inline def isReal = !isUnreal
  /**
   * Uses the floating remainder: 4.0 is even, while 2.5 counts as odd because any non-zero
   * remainder does.
   */
  @inline def even:Boolean = v % 2 == 0
  @inline def odd:Boolean = v % 2 != 0
  /**
   * None for NaN and both infinities.
   */
  @inline def get:Option[Double] = if(isReal) Some(v) else None
  /**
   * Only a zero divisor gives None. The remainder keeps the sign of v, so -7 mod 3 is -1.
   */
  @inline def modOption(w:Double):Option[Double] = if(w==0.0) None else Some(v % w)  

  /** Logarithms and Exponents */
  @inline def ln:Double = math.log(v)
  @inline def log:Double = math.log(v) // natural log
  @inline def logE:Double = math.log(v) // natural log
  @inline def log(b:Double):Double = math.log(v)/math.log(b)
  @inline def log10:Double = math.log10(v) // log(10)
  @inline def log2:Double = math.log(v)/math.log(2)
  @inline def todB:Double = 10 * math.log10(v)
  /**
   * Inverse of todB: 20 dB gives 10^(20/10) = 100.
   */
  @inline def dB:Double = 10.0 ** (v / 10.0)  // Convert dB to power
  @inline def exp:Double = math.exp(v)
  @inline def expE:Double = math.exp(v)
  @inline def exp10:Double = math.pow(10,v)
  @inline def exp2:Double = math.pow(2,v)
  @inline def exp(base:Double):Double = math.pow(base,v)
  @inline def sigmoid:Double = 1/(1+math.exp(-v))

  @inline def sqrt:Double = math.sqrt(v)
  @inline def sq:Double = v*v
  /**
   * Valid only for -1 < v < 1, since 1 - v*v must be positive for the log. At v = 0, q is 0 and
   * the outer sqrt is 0, so the result is 0.
   */
  @inline def ierf:Double = {
    // Approximate inverse error function
    val a = 0.147
    val q = math.log(1.0-v*v)
    val qa = 2/pi/a + q/2
    math.sqrt( math.sqrt(qa*qa - q/a) - qa  ) * math.signum(v)
  }
  /**
   * Uses the same 0.147 constant as ierf. For large |v| the exponential term vanishes and the
   * result tends to ±1.
   */
  @inline def erf:Double = {
    // Approximate error function
    val vv = v*v
    val q = 0.147*vv
    math.sqrt( 1.0 - math.exp(-vv * (4/pi+q)/(1+q))  ) * math.signum(v)
  }

  /**
   * Rounds to the nearest count first, so 2.6 runs f three times; zero or negative counts run
   * nothing.
   */
  def times(f: =>Unit) = v.round.times(f)

  /** f(f(f(...f(a)))) n times */
  def iterate[T](acc:T)(f: T=>T):T = v.toLong.iterate(acc)(f)
  /**
   * Aliases of iterate, which truncates v toward zero: 2.9 applies f twice.
   */
  def /:[T](acc:T)(f: T=>T):T = iterate(acc)(f)
  def foldLeft[T](acc:T)(f: T=>T):T = iterate(acc)(f)

  /** Saturate: Limit v to min..max */
  def sat(min:Double, max:Double):Double = if(v < min) min else (if(v>max) max else v)
  /**
   * Symmetric clamp: sat(5) turns 7 into 5 and -9 into -5.
   */
  def sat(max:Double):Double = sat(-max, max)

  /** Ranges and Bounds */
  @inline def +-(w:Double):Bound[Double] = Bound(v-w, v+w) 
  @inline def ~(w:Double):Bound[Double] = Bound(v, w)
  @inline def ~>(w:Double):Bound[Double] = Bound(v, v+w)
  @inline def take(n:Int) = Bound(0.0,v).take(n) // 0 to this

  /** Linearly interpolate between this and b for fraction amt */
  @inline def lerp(b:Double, amt:Double) = ((b-v)*amt) + v

  //** Power */
  @inline def #^(e:Double) = math.pow(v,e)

  /** Power. 2**3 = 8 */
  @inline def pow(e:Double) = math.pow(v,e)

  /** Power (same as pow(x)) */
  @inline def **(e:Double) = math.pow(v,e)

  /** Big */
  @inline def toBig = BigDecimal(v)

  /** Multiply like: 2 * Vec(1,2,3) = Vec(2,4,6) */
  def *[A](other:BaseValue[A]):A = other * v
  @inline def *(vec:Vec):Vec = vec * v
  @inline def *(c:Complex):Complex = c * v

  /** Parallel operator ll */
  @inline def ||(w:Double) = (v * w) / (v + w)

  /** Average */
  @inline def mean(w:Double):Double = (v + w) / 2

  /** Relative difference (v - w) / w; zero when both are zero */
  @inline def %/(w:Double): Double = {
    // Both zero gives 0 instead of NaN. A zero w alone still divides, and 12 %/ 10 gives 0.2.
    if(v == 0 && w == 0) 0
    else (v - w) / w
  }

  /**
   * Strict test: a difference exactly equal to eps does not count as approximately equal.
   */
  @inline def ~=(w:Double, eps:Double) = {
    (v-w).abs < eps
  }

  def toByteArray:Array[Byte] = toBits.toByteArray  
  /**
   * doubleToLongBits maps every NaN to a single canonical bit pattern.
   */
  def toBits:Long = java.lang.Double.doubleToLongBits(v)
  def toRatio:Ratio = Ratio(v)

  /**
   * -7 divFloor 2 is -4, while divCeil gives -3. A zero k yields an infinite or NaN quotient,
   * which toLong turns into a saturated value or 0.
   */
  @inline def divFloor(k:Double) = math.floor(v/k).toLong
  @inline def divCeil(k:Double) = math.ceil(v/k).toLong

  // SI units (meters, seconds)
  @inline def m      = v
  @inline def km     = (v*1000)
  @inline def k      = (v*1000.0)
  @inline def M      = (v*1000000.0)
  @inline def G      = (v*1000000000.0)

  @inline def s      = v
  /**
   * Durations are expressed in seconds: 250 ms gives 0.25.
   */
  @inline def ms     = v*0.001
  @inline def ns     = v*0.000000001
  @inline def minute = v*60.0
  @inline def month  = (Time(Time.month) * v).s
  @inline def yr     = (Time(Time.yr) * v).s
  @inline def day    = (Time(Time.day) * v).s
  @inline def hr     = v * 3600.0

  // Angle
  @inline def deg      = v * deg2rad
  @inline def rad      = v

  // Frequency
  @inline def hz       = v

  // Display
  @inline def px       = Style.Weight(v)

  // Vectors
  @inline def x        = Vec(v,0.0,0.0)
  @inline def y        = Vec(0.0,v,0.0)
  @inline def z        = Vec(0.0,0.0,v)
  @inline def xy       = Vec(v,v,0.0)
  @inline def xyz      = Vec(v,v,v)

  // Complex Numbers
  @inline def i        = Complex(0.0,v)

  // Score
  def percent = Ratio(v / 100)

}
/** Constructors */
object DrxDouble {
  /**
   * Inverse of toBits, so fromBits(x.toBits) returns x for every non-NaN x.
   */
  def fromBits(i:Long) = java.lang.Double.longBitsToDouble(i)
  /**
   * Reads eight bytes from offset, most significant first, the same order toByteArray writes.
   */
  def fromByteArray(bytes: Array[Byte], offset:Int = 0):Double =
    fromBits(DrxLong.fromByteArray(bytes, offset))
}
