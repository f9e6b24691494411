package cc.drx

import cc.drx._

/** A ratio of two longs.
  *
  * @param n The numerator of the fraction
  * @param d The denominator of the fraction
  */
case class Ratio(n:Long, d:Long = 1) extends Ordered[Ratio] {
  
  // Compare
  def compare(that:Ratio):Int = (n * that.d) compare (that.n * d)

  // Ops
  def *(i:Long):Ratio = Ratio(n*i, d).reduce
  /**
   * Dividing by zero gives a zero denominator rather than throwing.
   */
  def /(i:Long):Ratio = Ratio(n, d*i).reduce
  def +(i:Long):Ratio = Ratio(n+i*d, d).reduce
  def -(i:Long):Ratio = Ratio(n-i*d, d).reduce

  /**
   * Cross products are formed before reduce, so they can overflow Long even when the reduced
   * result would fit.
   */
  def *(that:Ratio):Ratio = Ratio(n*that.n, d*that.d).reduce
  def /(that:Ratio):Ratio = Ratio(n*that.d, d*that.n).reduce
  def +(that:Ratio):Ratio = Ratio((n*that.d) + (that.n*d), d*that.d).reduce
  def -(that:Ratio):Ratio = Ratio((n*that.d) - (that.n*d), d*that.d).reduce

  /** Greatest common divisor of n and d */
  lazy val gcd:Long = n gcd d

  /** A reduced Rational by greatest common divisor */
  def reduce:Ratio = {
    // gcd is zero only when n and d are both zero; returning this avoids dividing by zero. gcd is
    // never negative, so signs are kept.
    if(gcd == 0) this
    else Ratio(n/gcd,d/gcd)
  }

  /** Reciprocol 1/this */
  def inv:Ratio = Ratio(d,n) 

  /** Negation */
  @inline def neg:Ratio = Ratio(-n, d)

  /** Absolute value */
  @inline def abs:Ratio = Ratio(n.abs, d.abs)

  @inline def num:Long = n
  @inline def den:Long = d

  /**
   * Hash from the reduced form so Ratio(2,4) and Ratio(1,2), which compare equal, hash alike.
   */
  override def hashCode = {
    val r = reduce
    (41 * (41 + r.n) + r.d).toInt
  }

  override def equals(other:Any) = other match {
    // Resolves to the ==(Ratio) overload below, not back into equals.
    case that:Ratio => this == that
    case _ => false
  }  
  def ==(that:Ratio):Boolean = {
    val a = reduce
    val b = that.reduce
    (a.n == b.n) && (a.d==b.d)
  }
  def ==(i:Long):Boolean = {
    val a = reduce
    (a.n == i) && (a.d == 1)
  }
  

  /** Convert this to a double value */
  @inline def toDouble:Double = n.toDouble/d.toDouble

  /** Take the log base b of this */
  def log(b:Double):Double = n.log(b) - d.log(b)
  
  /** Take the natural log of this */
  def log():Double = n.log - d.log

  /** Take the natural log of this */
  def logE:Double = n.log - d.log

  /** Take the log base-10 of this */
  def log10:Double = n.log10 - d.log10

  /** Convert power ratio to dB (10log10) */
  def todB:Double = 10 * scala.math.log10(toDouble)

  /** Convert dB to power ratio (10^(dB/10))*/
  def dB:Double = 10.0 ** (toDouble / 10.0)

  /** Not. Assumes the the value is constrained to 0..1 */
  def not:Ratio = Ratio(d-n, d)

  /** Returns a percent representation (0..100%) */
  @inline def percentString:String = f"${toDouble*100}%3.0f%%"

}
/**
 * The Double apply keeps eight decimal places: 2.5 becomes 50000000/100000000 + 2, reduced to 5/2.
 */
object Ratio {

  /** Basic conversion creation */
  def apply(num:Long):Ratio = Ratio(num, 1)
  
  /** Guess a Long ratio from a double */
  def apply(d:Double):Ratio = (Ratio(math.round((d - d.toLong)*100000000),100000000) + d.toLong).reduce

  /** parsing. can parse n/d or just parse a double */
  implicit object ParsableRatio extends Parsable[Ratio] { 
    private val basicChars = "0123456789/ ".toSet
    private def isBasic(cs:String) = cs.forall(basicChars.contains)
    def apply(v:String) = {
      val ns = v.split("/")
      // Only text made of digits, spaces and exactly one slash is read as n/d, left unreduced;
      // anything else, such as a minus sign, goes through the Double path.
      if(ns.size==2 && isBasic(v)) Ratio( Parse[Long](ns(0)), Parse[Long](ns(1)) )
      else Ratio( Parse[Double](v) )
    }
  }
}
