package cc.drx

/**
 * Value class, so calls on a plain Int normally avoid allocating a wrapper.
 */
final class DrxInt(val v:Int) extends AnyVal {
  /** Integer name, or "<v> unknown" */
  def toWord = Data.IntegerWords.getOrElse(v, v + " unknown")

  /** Factorial (n!). Product of descending integers > 0. e.g. 4! = 4*3*2*1 = 24 */
  def factorial = (2 to v).foldLeft(1)(_*_)

  /** Saturate: Limit v to min..max */
  def sat(min:Int, max:Int):Int = if(v < min) min else (if(v>max) max else v)
  /**
   * Symmetric limit, -max..max.
   */
  def sat(max:Int):Int = sat(-max, max)

  /** Linearly interpolate between this and b for fraction amt */
  def lerp(b:Int, amt:Double) = (((b-v)*amt) + v).round.toInt

  //** Power */
  def pow(e:Double) = math.pow(v,e)

  /** Power (same as pow(x)) */
  @inline def **(e:Double) = math.pow(v,e)

  /** Power for integer value*/
  @inline def **(e:Int):Long = {
    require(e >= 0 && e <= 64, "assumes positive for generation to Long")
    // Powers of two use a shift; other bases go through a Double, so large results lose low digits
    // before toLong truncates.
    if(v == 2) 1L << e else math.pow(v,e).toLong
  }

  /** Big */
  def toBig = BigDecimal(v)

  /** Multiply like: 1 * Vec(1,2,3) = Vec(1,2,3) */
  def *[A](other:BaseValue[A]):A = other * v
  def *(vec:Vec):Vec = vec * v
  def *(c:Complex):Complex = c * v
  def *(r:Ratio):Ratio = r * v

  /** Power */
  @inline def #^(e:Double) = math.pow(v,e)
  /**
   * toInt truncates toward zero and clamps to the Int range.
   */
  @inline def #^(e:Int) = math.pow(v,e).toInt

  /** Parallel operator ll */
  def ||(w:Double) = (v * w) / (v + w)

  /**
   * w is a Double, so this never does integer division.
   */
  def mean(w:Double) = (v + w) / 2

  /** Relative difference (v - w) / w */
  def %/(w:Double) = v.toDouble %/ w

  /** v/k, v%k */
  def divMod(k:Int) = (v/k, v%k)

  /** Long */
  def divFloor(k:Int):Long = java.lang.Math.floorDiv(v, k)
  /**
   * Adds one when there is a remainder and the quotient is positive: 7 divCeil 2 = 3 + 1 = 4, while
   * -7 divCeil 2 = -3 as truncated. Throws when k is zero.
   */
  def divCeil(k:Int):Long = v/k + (if((v % k)==0 || (v < 0) != (k < 0)) 0 else 1)

  /** even */
  def isEven = (v % 2) == 0
  /**
   * Tested against != 0 because a negative odd value gives remainder -1, not 1.
   */
  def isOdd = (v % 2) != 0

  /** Binomial Choose */
  def choose(k:Int):Int =
    // Out-of-range k gives 0. The fold stays whole at each step: 5 choose 2 goes 1*5/1 = 5, then
    // 5*4/2 = 10. Large v can overflow Int.
    if(k > v || k < 0) 0 // k>=0 && k<=v
    else if(k == v || k==0) 1
    else (1 to (k min (v-k))).foldLeft(1)( (a,i) => a*(v+1-i)/i )

  /**
   * << binds tighter than &, so this tests v & (1 << i); the shift count is taken mod 32.
   */
  def bit(i:Int):Boolean = (v & 1 << i) != 0
  def bitNot(i:Int):Boolean = !bit(i)
  def bitset(i:Int, b:Boolean):Int = bitSet(i,b) // alias
  def bitSet(i:Int, b:Boolean):Int = if(b) v | (1 << i) else v & ~(1 << i)
  def bitFlip(i:Int):Int = v ^ (1 << i)

  /**
   * Big-endian, most significant byte first, matching DrxInt.fromByteArray.
   */
  def toByteArray:Array[Byte] = Array( (v>>24).toByte, (v>>16).toByte, (v>>8).toByte, (v).toByte )

  /** Signed to Unsigned
   * Max = 2^32-1    
   */
  def unsigned:Long = v & 0xffffffffL

  /** Two's Complement Signed to Unsigned */
  def twosComp(depth:Int):Long = {
    // Sign-extends the low depth bits. An Int shift uses its count mod 32, so 64-depth acts as
    // 32-depth: with depth 8, 0xFF gives -1.
    val shift = 64 - depth
    (v << shift) >> shift
  }

  /** Repeat that many times: `4 times {println("hi") }` */
  def times(f: =>Unit) = v.toLong.times(f)

  /** f(f(f(...f(a)))) n times */
  def iterate[T](acc:T)(f: T=>T):T = v.toLong.iterate(acc)(f)
  def /:[T](acc:T)(f: T=>T):T = iterate(acc)(f)
  def foldLeft[T](acc:T)(f: T=>T):T = iterate(acc)(f)

  /** [a,f(a),f(f(a)), ..., f^n(a)] */
  def scanRight[T](acc:T)(f: T=>T):List[T] = Repeat.scanRight(v.toLong)(List(acc))(f)
  /**
   * Oldest value first: 3.scan(1)(_*2) = List(1,2,4,8).
   */
  def scan[T](acc:T)(f: T=>T):List[T] = scanRight(acc)(f).reverse

  /** to Base-n String. equiv of java.lang.Integer.toString(n, radix). Max radix is 36 (0..9,$..Z) */
  def base(radix:Int):String = v.toLong.base(radix)
  /**
   * Left-pads with zeros to padZeroToWidth characters.
   */
  def base(radix:Int, padZeroToWidth:Int = 1):String = v.toLong.base(radix, padZeroToWidth)
  def base(charset:IndexedSeq[Char]):String = v.toLong.base(charset)

  /** Prime Factorization. 2*2*3 => List(2,2,3) */
  def factors:List[Int] = 
    ((2 to v.sqrt.toInt).find(v % _ == 0))
      .map(i => i :: (v/i).factors)
      .getOrElse(List(v))

  def isPrime:Boolean = v > 1 && factors.size == 1

  /** Greatest Common Divisor */
  def gcd(z:Int):Int = {
    var a = v
    var b = z
    // Euclid's algorithm: gcd(12,18) steps (18,12), (12,6), (6,0), giving 6. Both zero gives 0.
    while(b!=0) { val t = b; b = a%b; a = t }
    a.abs
  }

  /** Create a Ratio of this over z */
  def over(z:Int):Ratio = Ratio(v,z)
  def outOf(z:Int):Ratio = over(z)
  /**
   * Only #/ reduces: 2 over 4 stays 2/4, 2 #/ 4 is 1/2.
   */
  def #/(z:Int):Ratio = over(z).reduce

  /** Logarithms and Exponents */
  def ln:Double = math.log(v)
  def log:Double = math.log(v) // natural log
  def logE:Double = math.log(v) // natural log
  def log(b:Double):Double = math.log(v)/math.log(b)
  def log10:Double = math.log10(v) //(10)
  def log2:Double = math.log(v)/math.log(2)
  def todB:Double = 10 * scala.math.log10(v)
  def dB:Double = 10.0 ** (v / 10.0)  // Convert dB to power
  def exp:Double = math.exp(v)
  def expE:Double = math.exp(v)
  def exp10:Double = math.pow(10,v)
  def exp2:Double = math.pow(2,v)
  def exp(base:Double):Double = math.pow(base,v)
  def sigmoid:Double = 1/(1+math.exp(-v))

  /** Quick Math */
  def sqrt:Double = math.sqrt(v)
  /**
   * Can overflow Int for |v| above 46340.
   */
  def sq:Int = v * v
  def sign:Int = math.signum(v)    
  def neg:Int = -v
  def inv:Double = 1.0 / v
  /**
   * Flips a 0/1 flag.
   */
  def not:Int = 1-v
  def prev:Int = v-1
  def next:Int = v+1
  def %?(w:Int):Boolean = (v % w) == 0
  def even:Boolean = v % 2 == 0
  def odd:Boolean = v % 2 != 0
  /**
   * Returns None where v % 0 would throw.
   */
  def modOption(w:Int):Option[Int] = if(w==0) None else Some(v % w)

  /** Ranges and Bounds */
  def +-(w:Double):Bound[Double] = Bound(v-w, v+w) // ± \pm
  /**
   * ~ takes w as the upper end; ~> takes w as a width added to v.
   */
  def ~(w:Double):Bound[Double] = Bound(v, w)
  def ~>(w:Double):Bound[Double] = Bound(v, v+w)
  def take(n:Int) = Bound(0.0,v.toDouble).take(n)

  // Generic Units (area is 2D, volume is 3D)
  def /(t:Double) = v/t

  /** SI units. (meters, seconds) */
  def m      = v.toDouble
  /**
   * Multiplies in Int before converting, so large v overflows; G uses a Long literal and yields a
   * Long.
   */
  def km     = (v*1000).toDouble
  def k      = v * 1000
  def M      = v * 1000000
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

  /** Display */
  def px       = Style.Weight(v)

  /** Vectors */
  def x        = Vec(v,0.0)
  /**
   * 2D vectors, while z and the DrxDouble versions are 3D.
   */
  def y        = Vec(0.0,v)
  def z        = Vec(0.0,0.0,v)
  def xy       = Vec(v,v,0.0)
  def xyz      = Vec(v,v,v)

  /** Complex Numbers */
  def i        = Complex(0.0,v)

  /** Score */
  def percent  = Ratio(v,100)

  /** Generate a more uniform hash that is suitable for Random(hash). (Same finaliser of MurmurHash3) */
  def uniformHash = scala.util.hashing.MurmurHash3.finalizeHash( scala.util.hashing.MurmurHash3.mixLast(-1461208470, v), 1)

}
/** Constructors */
object DrxInt {
  val bound = Bound(Int.MinValue, Int.MaxValue)
  /**
   * The first element is the most significant bit: Array(true,false,true) gives 5.
   */
  def fromBits(bits:Array[Boolean]) = bits.reverse.zipWithIndex.foldLeft(0)( (l,f) => f match {case (b,i) => if(b) l | (1 << i) else l })
  def fromByteArray(bytes: Array[Byte], offset:Int = 0):Int = {
    // Masking undoes Byte sign extension, giving 0..255.
    @inline def b(i:Int) = (bytes(i+offset) & 0xff)
    // Big-endian, the inverse of DrxInt.toByteArray.
    b(0) << 24 | b(1) << 16 | b(2) << 8 | b(3)
  }
}
