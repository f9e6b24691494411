/*
 * Represents a closed interval between two endpoints of any type A. Ordering, interpolation and
 * ratio arithmetic all come from an implicit Boundable instance, and Bound combines those
 * primitives into containment, clamping, union, zoom and search. Boundable instances cover the
 * numeric primitives, Color, Date and Vec, and BoundOf supplies the full representable range of
 * each primitive. Log overrides ratioOf and lerp, so translate, scaleAt, apply and every other
 * method built on them become logarithmic. BoundStep with BoundIterator walks from min by a fixed
 * step, and the Parsable instances read Double and Int bounds from text.
 */
package cc.drx

import scala.language.postfixOps
import Parse._

/**
 * Endpoints may come in either order. contains handles both orders, but sat, satOption, < and >
 * compare x with min first, so Bound(10, 0).sat(5) returns 10.
 */
class Bound[A](val min: A, val max: A)(implicit b: Bound.Boundable[A])
    extends LerpInv[A] {

  /**
   * Tested by ratioOf and ratioOfOption so they never divide by a zero width.
   */
  def isSingular = min == max

  def ∈:(v: A) = contains(v)
  def in_:(v: A) = contains(v)
  def contains(v: A) = b.contains(this, v)

  def ∉:(v: A) = containsNot(v)
  def out_:(v: A) = containsNot(v)
  def containsNot(v: A) = !contains(v)

  def containsNorm(v: A) = b.containsNorm(this, v)

  /**
   * Tests for overlap; isInside covers the case where that encloses this, e.g. Bound(2,3)
   * containsSome Bound(0,10) is true although neither 0 nor 10 lies in [2,3].
   */
  def containsSome(that: Bound[A]) =
    contains(that.min) || contains(that.max) || isInside(that)
  def containsAll(that: Bound[A]) =
    contains(that.min) && contains(that.max)

  /**
   * The parameter b here is the other bound and hides the implicit Boundable of the same name.
   */
  def isInside(b: Bound[A]) = b containsAll this

  // lattice ordering
  def in_:(b: Bound[A]) = containsAll(b)

  /**
   * True when the whole bound lies below v; > is true when it lies above v.
   */
  def <(v: A) = b.lessThan(max, v)
  def >(v: A) = b.lessThan(v, min)

  /**
   * Not clamped: for Bound(0.0, 10.0), ratioOf(5) is 0.5 and ratioOf(20) is 2.0; a singular bound
   * answers 0.5 instead of 0/0.
   */
  def ratioOf(x: A) = if (isSingular) 0.5 else b.ratioOf(min, max, x)
  def ratioOfOption(x: A) = if (isSingular) None else Some(b.ratioOf(min, max, x))

  /**
   * Ratios outside 0..1 extrapolate, e.g. Bound(0.0, 10.0).lerp(1.5) is 15.0; integral instances
   * round the result.
   */
  def lerp(ratio: Double) = b.interpolate(min, max, ratio)
  final def apply(ratio: Double): A = lerp(ratio)
  final def %(ratio: Double): A = lerp(ratio)

  def sat(x: A): A = x match {
    case _ if b.lessThan(x, min) => min
    case _ if b.lessThan(max, x) => max
    case _                       => x
  }

  def satOption(x: A): Option[A] = x match {
    case _ if b.lessThan(x, min) => None
    case _ if b.lessThan(max, x) => None
    case _                       => Some(x)
  }

  /**
   * Clamps each endpoint into that, so Bound(-5, 5) satBy Bound(0, 10) gives Bound(0, 5).
   */
  def satBy(that: Bound[A]) = Bound(that sat min, that sat max)

  /**
   * to and --> pass this as Scale's first argument, while from passes it second.
   */
  def -->[B](that: Bound[B]) = Scale(this, that)
  def mapsTo[B](that: Bound[B]) = this --> that
  def to[B](that: Bound[B]) = Scale(this, that)
  def from[B](that: Bound[B]) = Scale(that, this)

  def log = new Bound.Log(min, max)
  def dist = b.dist(min, max)
  /**
   * For example, Bound(0.0, 1.0) by 0.25 yields 0.0, 0.25, 0.5, 0.75 and 1.0, because contains
   * includes max.
   */
  def by[B](stepSize: B)(implicit s: Bound.BoundStep[A, B]) =
    s.step(this, stepSize)

  /**
   * Smallest bound covering both, gap included: Bound(0,2) ++ Bound(5,9) is Bound(0,9). It takes
   * min of mins and max of maxes, so both operands should be ordered.
   */
  def ++(that: Bound[A]) =
    Bound(b.min(min, that.min), b.max(max, that.max))

  def extend(n: Int)(implicit t: Tickable[A]) = t.extend(n, this)

  /**
   * Computed once per instance; Boundable.norm returns this same object when already ordered,
   * otherwise a swapped copy.
   */
  lazy val norm: Bound[A] = b.norm(this)
  def swap: Bound[A] = Bound(max, min)
  def reverse: Bound[A] = Bound(max, min)

  /**
   * Only the endpoints are mapped, so a decreasing f produces a reversed bound.
   */
  def map[B](f: A => B)(implicit b: Bound.Boundable[B]): Bound[B] =
    Bound(f(min), f(max))

  // transformation
  def scale(gain: Double): Bound[A] = gain match {
    // Keeps min fixed and moves max to lerp(gain): Bound(0.0, 10.0).scale(0.5) is Bound(0.0, 5.0).
    case _ => Bound(min, lerp(gain))
  }

  /**
   * Shifts by a fraction of the width: Bound(0.0, 10.0).translate(0.2) is Bound(2.0, 12.0).
   */
  def translate(ratio: Double): Bound[A] = Bound(lerp(ratio), lerp(1.0 + ratio))
  /**
   * Shifts by the ratio gap between the two points: Bound(0.0, 10.0).translateBy(3, 5) is
   * translate(0.2).
   */
  def translateBy(from: A, to: A): Bound[A] = translate(ratioOf(to) - ratioOf(from))

  def scaleAt(gain: Double, pivot: A): Bound[A] = scaleAtRatio(gain, ratioOf(pivot))
  /**
   * Translating first keeps the pivot in place: Bound(0,10), gain 0.5, pivot 0.5 translates by
   * 0.25 to Bound(2.5,12.5), then scales to Bound(2.5,7.5), still centred on 5.
   */
  def scaleAtRatio(gain: Double, pivot: Double): Bound[A] = translate(pivot * (1 - gain)).scale(gain)

  /**
   * Zooms about the centre: Bound(0.0, 10.0) * 2 becomes Bound(-5.0, 15.0).
   */
  def *(gain: Double) = scaleAtRatio(gain, 0.5)
  def /(gain: Double) = scaleAtRatio(gain.inv, 0.5)

  def ==(that: Bound[A]) = min == that.min && max == that.max
  /**
   * Compares endpoints only, so two Bounds with equal endpoints are equal whatever their type
   * argument.
   */
  override def equals(that: Any) = that match {
    case that: Bound[?] =>
      min == that.min &&
      max == that.max
    case _ => false
  }

  /**
   * Each of the N rounds keeps the half whose lower side still has f false at the midpoint,
   * narrowing on where f turns true. For Bound(0.0, 8.0) and f = _ >= 3, the midpoints 4, 2 and 3
   * give Bound(0,4), Bound(2,4) and Bound(2,3), converging to 3.
   */
  def bisect(f: A => Boolean)(N: Int = 64): A = {
    val mid = lerp(0.5)

    if (N <= 0) mid else {
      if (f(mid)) Bound(min, mid)
      else        Bound(mid, max)
    }.bisect(f)(N = N - 1)
  }

  /**
   * Searches only when f is false at min and true at max, so the interval is known to contain a
   * switch point.
   */
  def bisectOption(f: A => Boolean)(N: Int = 64): Option[A] =
    if(!f(min) && f(max)) Some(bisect(f)(N))
    else None

  /**
   * Delegated so that instances such as Date and Vec can supply their own format.
   */
  override def toString = b.toString(min, max)

}

object Bound {
  def apply[A](min: A, max: A)(implicit b: Boundable[A]): Bound[A] = new Bound(min, max)

  /**
   * The full range of A taken from its BoundOf instance, e.g. Int.MinValue to Int.MaxValue.
   */
  def of[A : BoundOf]: Bound[A] = implicitly[BoundOf[A]].bound
  /**
   * One pass that consumes the iterator. Strict comparisons keep the first of equal extremes, and
   * an empty iterator gives None.
   */
  def find[A](it: Iterator[A])(implicit b: Boundable[A]): Option[Bound[A]] = it match {
    case _ if !it.hasNext => None
    case _                =>
      var min = it.next()
      var max = min

      while (it.hasNext) {
        val x = it.next()
        if (b.lessThan(x, min)) min = x
        if (b.lessThan(max, x)) max = x }
      Some(new Bound(min, max))
  }
  /**
   * The fold starts from the head and visits it again, which cannot change the result; an empty
   * collection gives None.
   */
  def find[A](xs: Iterable[A])(implicit b: Boundable[A]): Option[Bound[A]] =
    xs.headOption.map { head =>
      val (min, max) =
        xs.foldLeft((head, head)) { (acc, x) =>
          val (min, max) = acc
          (if (b.lessThan(x, min)) x else min, if (b.lessThan(max, x)) x else max)
        }
      new Bound(min, max)
    }

  val MinMax = Bound(Double.MinValue, Double.MaxValue)(Boundable.BoundableDouble)

  /**
   * Wraps a start value so that a bound can be written as start.to(end).
   */
  class BoundOps[A](val min: A) {
    def to(max: A)(implicit b: Boundable[A]) = Bound(min, max)
  }

  /**
   * Instances must define interpolate, ratioOf and lessThan. dist and gain default to ???, which
   * throws NotImplementedError, so Bound.dist and Bound.log need an instance that overrides them.
   */
  trait Boundable[A] {
    def interpolate(min: A, max: A, ratio: Double): A

    def ratioOf(min: A, max: A, x: A): Double

    def lessThan(a: A, b: A): Boolean

    def dist (min: A, max: A): Double = ???
    def gain (min: A, max: A): Double = ???

    def toString(min: A, max: A): String = s"Bound($min ~ $max)"

    def norm(b: Bound[A]): Bound[A] =
      if (lessThan(b.min, b.max)) b else b.swap

    /**
     * A v strictly between the endpoints is less than exactly one of them, whichever order they
     * come in. For Bound(10, 0) and v = 5 the XOR is true; for v = 20 both tests are false.
     */
    def contains(b: Bound[A], v: A): Boolean =
      b.min == v || b.max == v || (lessThan(v, b.max) ^ lessThan(v, b.min))

    def containsNorm(b: Bound[A], v: A) = contains(b, v)

    final def equals(a: A, b: A): Boolean = a == b
    final def lessThanOrEqual(a: A, b: A): Boolean = equals(a, b) || lessThan(a, b)
    /**
     * On ties min returns b and max returns a.
     */
    final def     min(a: A, b: A): A = if (lessThan(a, b)) a else b
    final def     max(a: A, b: A): A = if (lessThan(a, b)) b else a
  }

  object Boundable {

    /**
     * Byte arithmetic widens to Int. interpolate works in Double and rounds, so Bound[Byte](0,
     * 3).lerp(0.5) is 2.
     */
    implicit object BoundableByte        extends Boundable[Byte]   {
      override def lessThan(a: Byte, b: Byte) = a < b
      override def interpolate(min: Byte, max: Byte, ratio: Double) = (min + ratio * (max - min)).round.toByte
      override def ratioOf(min: Byte, max: Byte, x: Byte) = (x - min).toDouble / (max - min)
      override def dist(min: Byte, max: Byte): Double = (max.toDouble - min).abs
      override def gain(min: Byte, max: Byte): Double = (max.toDouble / min).abs
    }

    implicit object BoundableChar        extends Boundable[Char]   {
      override def lessThan(a: Char, b: Char) = a < b
      override def interpolate(min: Char, max: Char, ratio: Double) = (min + ratio * (max - min)).round.toChar
      override def ratioOf(min: Char, max: Char, x: Char) = (x - min).toDouble / (max - min)
      override def dist(min: Char, max: Char): Double = (max.toDouble - min).abs
      override def gain(min: Char, max: Char): Double = (max.toDouble / min).abs
    }

    implicit object BoundableShort       extends Boundable[Short]  {
      override def lessThan(a: Short, b: Short) = a < b
      override def interpolate(min: Short, max: Short, ratio: Double) = (min + ratio * (max - min)).round.toShort
      override def ratioOf(min: Short, max: Short, x: Short) = (x - min).toDouble / (max - min)
      override def dist(min: Short, max: Short): Double = (max - min).abs.toDouble
      override def gain(min: Short, max: Short): Double = (max.toDouble / min).abs
    }

    implicit object BoundableInt         extends Boundable[Int]    {
      override def lessThan(a: Int, b: Int) = a < b
      override def interpolate(min: Int, max: Int, ratio: Double) = (min + ratio * (max - min)).round.toInt
      override def ratioOf(min: Int, max: Int, x: Int) = (x - min).toDouble / (max - min)
      override def dist(min: Int, max: Int): Double = (max.toDouble - min).abs
      override def gain(min: Int, max: Int): Double = (max.toDouble / min).abs
    }

    implicit object BoundableLong        extends Boundable[Long]   {
      override def lessThan(a: Long, b: Long) = a < b
      override def interpolate(min: Long, max: Long, ratio: Double) = (min + ratio * (max - min)).round
      override def ratioOf(min: Long, max: Long, x: Long) = (x - min).toDouble / (max - min)
      override def dist(min: Long, max: Long): Double = (max.toDouble - min).abs
      override def gain(min: Long, max: Long): Double = (max.toDouble / min).abs
    }

    implicit object BoundableFloat       extends Boundable[Float]  {
      override def lessThan(a: Float, b: Float) = a < b
      /**
       * Unlike the integral instances, no rounding is applied.
       */
      override def interpolate(min: Float, max: Float, ratio: Double) = (min + ratio * (max - min)).toFloat
      override def ratioOf(min: Float, max: Float, x: Float) = (x - min).toDouble / (max - min)
      override def dist(min: Float, max: Float): Double = (max.toDouble - min).abs
      override def gain(min: Float, max: Float): Double = (max.toDouble / min).abs
    }

    implicit object BoundableDouble      extends Boundable[Double] {
      override def lessThan(a: Double, b: Double) = a < b
      override def interpolate(min: Double, max: Double, ratio: Double) = min + ratio * (max - min)
      override def ratioOf(min: Double, max: Double, x: Double) = (x - min) / (max - min)
      override def dist(min: Double, max: Double): Double = (max - min).abs
      override def gain(min: Double, max: Double): Double = (max / min).abs
    }

    implicit object BoundableColor       extends Boundable[Color] {
      override def interpolate(min: Color, max: Color, ratio: Double) = min lerp (max, ratio)
      override def ratioOf(min: Color, max: Color, x: Color) = ???
      override def lessThan(a: Color, b: Color) = ???
    }

    implicit object BoundableDate        extends Boundable[Date]   {
      /**
       * Interpolates the millisecond values; dist is also in milliseconds, and toString scales it
       * by 0.001 before formatting it as a Time.
       */
      override def interpolate(min: Date, max: Date, ratio: Double): Date = Date(min.ms + ratio * (max.ms - min.ms))
      override def ratioOf(min: Date, max: Date, x: Date): Double = (x.ms - min.ms).toDouble / (max.ms - min.ms)
      override def lessThan(a: Date, b: Date): Boolean = a < b
      override def dist(min: Date, max: Date): Double = (max.ms - min.ms).toDouble.abs
      override def gain(min: Date, max: Date): Double = (max.ms.toDouble / min.ms).abs
      override def toString(min: Date, max: Date): String = f"Bound(${Time(dist(min, max) * 0.001).format}%8s from ${min.date} to ${max.date})"
    }

    implicit object BoundableVec         extends Boundable[Vec]    {
      override def interpolate(min: Vec, max: Vec, ratio: Double) = min + (max - min) * ratio
      /**
       * Uses lengths only, ignoring direction: from (0,0) to (10,0), the point (0,5) gets ratio
       * 0.5.
       */
      override def ratioOf(min: Vec, max: Vec, x: Vec) = ((x - min) norm) / ((max - min) norm)
      override def lessThan(a: Vec, b: Vec) = ???
      override def dist(min: Vec, max: Vec) = (max - min).norm
      override def gain(min: Vec, max: Vec) = max.norm / min.norm
      override def toString(min: Vec, max: Vec) = f"Bound(${dist(min, max)}%s from ${min}%s to ${max}%s)"
    }
  }

  trait BoundOf[A] { def bound: Bound[A] }
  object BoundOf {
    implicit object BoundOfByte    extends BoundOf[Byte]   { val bound = Bound[Byte](Byte.MinValue, Byte.MaxValue) }
    implicit object BoundOfChar    extends BoundOf[Char]   { val bound = Bound[Char](Char.MinValue, Char.MaxValue) }
    implicit object BoundOfShort   extends BoundOf[Short]  { val bound = Bound[Short](Short.MinValue, Short.MaxValue) }
    implicit object BoundOfInt     extends BoundOf[Int]    { val bound = Bound[Int](Int.MinValue, Int.MaxValue) }
    implicit object BoundOfLong    extends BoundOf[Long]   { val bound = Bound[Long](Long.MinValue, Long.MaxValue) }
    implicit object BoundOfFloat   extends BoundOf[Float]  { val bound = Bound[Float](Float.MinValue, Float.MaxValue) }
    implicit object BoundOfDouble  extends BoundOf[Double] { val bound = Bound[Double](Double.MinValue, Double.MaxValue) }
  }

  /**
   * gain is the absolute ratio max/min, computed once at construction. lerp maps a ratio r to the
   * linear ratio (gain^r - 1)/(gain - 1), so Bound(1.0, 100.0).log(0.5) gives 10.0.
   */
  class Log[A](min: A, max: A)(implicit b: Boundable[A]) extends Bound[A](min, max) {
    final val gain = b.gain(min, max)
    override def ratioOf(x: A) = (1 + (gain - 1) * super.ratioOf(x)) log gain
    override def lerp(ratio: Double): A = super.lerp((gain ** (ratio) - 1) / (gain - 1))

    def linearTicks(n: Int)(implicit t: Tickable[A]): Iterable[A] = t.ticks(n)(this)
    /**
     * Ticks default to base-10 log ticks, while linearTicks keeps the Tickable's plain ticks.
     */
    override def   ticks(n: Int)(implicit t: Tickable[A]) = t.logTicks(n, this, base = 10)

  }

  trait BoundStep[A, B] { def next(a: A, stepSize: B): A
    /**
     * Builds an iterator that starts at min and applies next with the fixed step each time.
     */
    final def step(b: Bound[A], stepSize: B) = new BoundIterator(b, next(_, stepSize))
  }

  object BoundStep {
    implicit object BoundDoubleStep extends BoundStep[Double, Double] { def next(a: Double, stepSize: Double) = a + stepSize }
    implicit object BoundTimeStep   extends BoundStep[Time,   Time]   { def next(a: Time,   stepSize: Time)   = a + stepSize }
    implicit object BoundDateStep   extends BoundStep[Date,   Time]   { def next(a: Date,   stepSize: Time)   = a + stepSize }
  }

  /**
   * hasNext checks the upcoming value, so iteration stops at the first value outside the bound. A
   * step away from max yields only min, and a zero step never ends.
   */
  final class BoundIterator[A](b: Bound[A], advance: A => A) extends Iterator[A] {
    private var theNext = b.min
    final def hasNext: Boolean = b contains theNext
    final def next(): A = {
      val res = theNext
      theNext = advance(theNext)
      res
    }
  }

  /**
   * The first two parsed values become min and max, and any later values are ignored.
   */
  implicit object ParsableBoundDouble extends Parsable[Bound[Double]] { def apply(text: String) = { val vs = Parse.split[Double](text); Bound(vs(0), vs(1)) } }
  implicit object ParsableBoundInt    extends Parsable[Bound[Int]]    { def apply(text: String) = { val vs = Parse.split[Int]   (text); Bound(vs(0), vs(1)) } }
}
