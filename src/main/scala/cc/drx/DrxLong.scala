package cc.drx

/**
 * Value class, so calls on a plain Long normally avoid allocating a wrapper.
 */
final class DrxLong(val v:Long) extends AnyVal {
  /** Factorial (n!). Product of descending integers > 0. e.g. 4! = 4*3*2*1 = 24 */
  def factorial = (2L to v).foldLeft(1L)(_*_)

  /** Saturate: Limit v to min..max */
  def sat(min:Long, max:Long):Long = if(v < min) min else (if(v>max) max else v)
  /**
   * Symmetric limit, -max..max.
   */
  def sat(max:Long):Long = sat(-max, max)

  /** Linearly interpolate between this and b for fraction amt */
  def lerp(b:Long, amt:Double) = (((b-v)*amt) + v).round

  //** Power */
  def pow(e:Double) = math.pow(v,e)

  /** Power (same as pow(x)) */
  @inline def **(e:Double) = math.pow(v,e)

  /** Power for integer value*/
  @inline def **(e:Int):Long = if(v==2) 1L << e else math.pow(v,e).toLong

  /** Big */
  def toBig = BigDecimal(v)

  /** Multiply like: 2 * Vec(1,2,3) = Vec(2,4,6) */
  def *[A](other:BaseValue[A]):A = other * v
  def *(vec:Vec):Vec = vec * v
  def *(c:Complex):Complex = c * v
  def *(r:Ratio):Ratio = r * v

  /** Power */
  def #^(e:Double) = math.pow(v,e)
  /**
   * toLong truncates toward zero and clamps to the Long range.
   */
  def #^(e:Int) = math.pow(v,e).toLong

  /** Parallel operator ll */
  def ||(w:Double) = (v * w) / (v + w)

  /**
   * w is a Double, so this never does integer division.
   */
  def mean(w:Double) = (v + w) / 2

  /** Relative difference (v - w) / w */
  def %/(w:Double) = v.toDouble %/ w

  /** v/k, v%k */
  def divMod(k:Long) = (v/k, v%k)

  /** Long */
  def divFloor(k:Long) = java.lang.Math.floorDiv(v, k)
  /**
   * Adds one when there is a remainder and the quotient is positive: 7 divCeil 2 = 4, while -7
   * divCeil 2 = -3. Throws when k is zero.
   */
  def divCeil(k:Long) = v/k + (if((v % k)==0 || (v < 0) != (k < 0)) 0 else 1)

  /** Logarithms and Exponents */
  def log(b:Double):Double = if(b==10) math.log10(v) else if(b==E) math.log(v) else math.log(v)/math.log(b)
  def ln:Double = math.log(v)
  def log:Double = math.log(v) // natural log
  def logE:Double = math.log(v) // natural log
  def log10:Double = math.log10(v)
  def todB:Double = 10 * scala.math.log10(v)
  def dB:Double = 10.0 ** (v / 10.0)  // Convert dB to power
  def log2:Double = math.log(v)/math.log(2)
  def exp:Double = math.exp(v)
  def expE:Double = math.exp(v)
  def exp10:Double = math.pow(10,v)
  def exp2:Double = math.pow(2,v)
  def exp(base:Double):Double = math.pow(base,v)
  def sigmoid:Double = 1/(1+math.exp(-v))

  /** Quick Math */
  def sqrt:Double = math.sqrt(v)
  /**
   * Can overflow Long for large |v|.
   */
  def sq:Long = v*v
  def sign:Long = math.signum(v)
  def neg:Long = -v
  def inv:Double = 1.0 / v
  def prev:Long = v-1
  def next:Long = v+1
  def %?(w:Long):Boolean = (v % w) == 0
  def even:Boolean = v % 2 == 0
  def odd:Boolean = v % 2 != 0
  /**
   * Returns None where v % 0 would throw.
   */
  def modOption(w:Long):Option[Long] = if(w==0) None else Some(v % w)

  /** Bits */
  def bit(i:Int):Boolean = (v & 1L << i) != 0
  def bitNot(i:Int):Boolean = !bit(i)
  def bitset(i:Int, b:Boolean):Long = bitSet(i,b) // alias
  /**
   * Uses 1L so bits 32..63 can be set; an Int 1 would take its shift count mod 32.
   */
  def bitSet(i:Int, b:Boolean):Long = if(b) v | (1L << i) else v & ~(1L << i)
  def bitFlip(i:Int):Long = v ^ (1L << i)

  /**
   * Big-endian, the inverse of DrxLong.fromByteArray.
   */
  def toByteArray:Array[Byte] = Array( (v>>56).toByte,(v>>48).toByte,(v>>40).toByte,(v>>32).toByte,
                                       (v>>24).toByte,(v>>16).toByte,(v>>8).toByte,(v).toByte )

  /** Two's Complement Signed to Unsigned */
  def twosComp(depth:Int):Long = {
    // Sign-extends the low depth bits, for depth 1..64: with depth 8, 0xFF gives -1.
    val shift = 64 - depth
    (v << shift) >> shift
  }

  /** Greatest Common Divisor */
  def gcd(z:Long):Long = {
    var a = v
    var b = z
    // Euclid's algorithm; the result is never negative, and both zero gives 0.
    while(b!=0) { val t = b; b = a%b; a = t }
    a.abs
  }

  /** Create a Ratio of this over z */
  def over(z:Long):Ratio = Ratio(v,z)
  def outOf(z:Long):Ratio = over(z)
  /**
   * Only #/ reduces; over, outOf and frac keep the given terms.
   */
  def #/(z:Long):Ratio = over(z).reduce
  def frac(z:Long):Ratio = over(z)

  /** Ratio of 1 over a tabulated value indexed by |v| */
  def sigma:Ratio = {
    // Indexed by |v| truncated to Int, so only 0..7 are valid; other values throw.
    val freqOutside = "0 3 22 371 15_787 1_744278 506_797346 390_682_215445".split(" ")
    Ratio(1,Parse[Long](freqOutside(v.toInt.abs)))
  }

  /** Repeat that many times: `4 times {println("hi") }` */
  def times(f: =>Unit) = Repeat(v)(f)

  /** f(f(f(...f(a)))) n times */
  def iterate[T](acc:T)(f: T=>T):T = Repeat.iterate(v)(acc)(f)
  def /:[T](acc:T)(f: T=>T):T = Repeat.iterate(v)(acc)(f)
  def foldLeft[T](acc:T)(f: T=>T):T = Repeat.iterate(v)(acc)(f)

  /** to Base-n String. equiv of java.lang.Long.toString(n, radix). Max radix is 36 (0..9,$..Z) */
  def base(radix:Int):String =
    // Radix up to 36 uses the JDK; larger radixes go through the charset version.
    if(radix<=36) java.lang.Long.toString(v, radix)
    else base(Data.Radix36.take(radix))
  /**
   * Left-pads with zeros to padZeroToWidth characters.
   */
  def base(radix:Int, padZeroToWidth:Int = 1):String = base(radix).fit(padZeroToWidth, Style.Right, "0")
  def base(charset:IndexedSeq[Char]):String = {
    val n = charset.size
    var x = v
    var out = ""
    // Runs only while x > 0, so zero and negative values give an empty string. 10 with charset
    // "01" gives "1010".
    while(x > 0) {
      val l = (x/n)
      out = charset((x%n).toInt)+out
      x = l
    }
    out
  }

  /** Ranges and Bounds */
  def +-(w:Double):Bound[Double] = Bound(v.toDouble-w, v.toDouble+w) // ± \pm
  def ~(w:Double):Bound[Double] = Bound(v.toDouble, w)
  def ~>(w:Double):Bound[Double] = Bound(v.toDouble, v.toDouble+w)
  def take(n:Int) = Bound(0.0,v.toDouble).take(n)

  /** SI units. (meters, seconds) */
  def m      = v.toDouble
  /**
   * Feet to meters.
   */
  def ft     = v * 0.3048
  /**
   * Long multiply, then Double.
   */
  def km     = (v * 1000L).toDouble
  def k      = v * 1000L
  def M      = v * 1000000L
  def G      = v * 1000000000L

  // Time
  def s      = v.toDouble
  def ms     = v * 0.001
  def ns     = v * 0.000000001
  def minute = v * 60.0
  def month  = (Time(Time.month) * v).s
  def day    = (Time(Time.day) * v).s
  def yr     = (Time(Time.yr) * v).s
  def hr     = v * 3600.0

  /** Angle */
  def deg      = v * deg2rad
  def rad      = v.toDouble

  /** Frequency */
  def hz       = v.toDouble
  /**
   * Alias of hz.
   */
  def Hz       = v.toDouble

  /** Display */
  def px       = Style.Weight(v)

  /** Vectors */
  def x        = Vec(v,0.0)
  def y        = Vec(0.0,v)
  def z        = Vec(0.0,0.0,v)
  def xy       = Vec(v,v,0.0)
  def xyz      = Vec(v,v,v)

  /** Complex Numbers */
  def i        = Complex(0.0,v)

  /** Score */
  def percent  = Ratio(v,100)

  /** Generate a more uniform hash that is suitable for Random(hash). (Same finaliser of MurmurHash3) */
  def uniformHash = {
    val m0 = 2095532174
    // The high 32 bits are mixed first, then the low 32 bits.
    val m1 = scala.util.hashing.MurmurHash3.mix(m0, (v>>32).toInt)
    // toInt keeps only the low 32 bits.
    val m2 = scala.util.hashing.MurmurHash3.mixLast(m1, (v & 0xFFFFFFFFFFFFFFFFL).toInt)
    // Length 2 for the two words mixed.
    scala.util.hashing.MurmurHash3.finalizeHash(m2, 2)
  }

}
object DrxLong {
  val bound = Bound(Long.MinValue, Long.MaxValue)
  /**
   * The first element is the most significant bit: Array(true,false,true) gives 5.
   */
  def fromBits(bits:Array[Boolean]) = bits.reverse.zipWithIndex.foldLeft(0L)( (l,f) => f match {case (b,i) => if(b) l | (1L << i) else l })
  def fromByteArray(bytes: Array[Byte], offset:Int = 0):Long = {
    // Each byte is masked to 0..255 and must be widened to Long before shifting past 31, or the
    // shift count wraps mod 32.
    @inline def b(i:Int) = bytes(i+offset) & 0xff
    (b(0).toLong << 56 | b(1).toLong << 48 | b(2).toLong << 40 |
      b(3).toLong << 32 | b(4).toLong << 24 | b(5).toLong << 16 |
      b(6).toLong << 8  | b(7).toLong)
  }
}
