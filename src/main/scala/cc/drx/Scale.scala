package cc.drx

/** A mapping from a domain onto a range. */
trait Scale[A, B] extends (A => B)

object Scale {
  def apply[A, B](domain: Bound[A], range: Bound[B]): Quantitative[A, B] = new Quantitative(domain, range)
  def apply[A, B](domain: Iterable[A], range: Bound[B]): OrdinalBoundedRange[A, B] = new OrdinalBoundedRange(domain, range)
  def apply[A, B](domain: Iterable[A], range: Iterable[B]): Ordinal[A, B] = new Ordinal(domain, range)

  /** Linear: the ratio of a within the domain picks the same ratio within the range. */
  class Quantitative[A, B](val domain: Bound[A], val range: Bound[B]) extends Scale[A, B] {
    def apply(a: A): B = range.lerp(domain.ratioOf(a))
  }

  /** Element i of n spreads evenly from the range's min (i = 0) to its max (i = n-1). */
  class OrdinalBoundedRange[A, B](val domain: Iterable[A], val range: Bound[B]) extends Scale[A, B] {
    private val index = domain.zipWithIndex.toMap
    private val n = index.size
    def apply(a: A): B = range.lerp(if (n <= 1) 0.5 else index(a).toDouble / (n - 1))
  }

  /** Element i takes range element i, wrapping around a shorter range. */
  class Ordinal[A, B](val domain: Iterable[A], val range: Iterable[B]) extends Scale[A, B] {
    private val index = domain.zipWithIndex.toMap
    private val values = range.toIndexedSeq
    def apply(a: A): B = values(index(a) % values.size)
  }
}

/** What a Bound needs to place axis ticks. */
trait Tickable[A] {
  def ticks(n: Int)(b: Bound[A]): Iterable[A]
  def logTicks(n: Int, b: Bound[A], base: Double): Iterable[A]
  def extend(n: Int, b: Bound[A]): Bound[A]
}

object Tickable {
  implicit object TickableDouble extends Tickable[Double] {
    def ticks(n: Int)(b: Bound[Double]): Iterable[Double] = new Ticks(Scale(b, b), n, 1.0)
    /** The powers of base that lie within the bound. */
    def logTicks(n: Int, b: Bound[Double], base: Double): Iterable[Double] = {
      val Seq(lo, hi) = Seq(b.min, b.max).sorted.map(x => math.log(x) / math.log(base))
      (math.floor(lo).toInt to math.ceil(hi).toInt).map(math.pow(base, _)).filter(b.contains)
    }
    /** Widened to the nice tick values around it. */
    def extend(n: Int, b: Bound[Double]): Bound[Double] = {
      val t = new Ticks(Scale(b, b), n, 1.0)
      Bound(t.niceMin, t.niceMax)
    }
  }
}

/** The interpolation side of a Bound. */
trait LerpInv[A] { self: Bound[A] =>
  def lerp(ratio: Double): A
  def ratioOf(x: A): Double
  def ticks(n: Int)(implicit t: Tickable[A]): Iterable[A] = t.ticks(n)(self)
  /** n values evenly spaced from min to max, both included. */
  def take(n: Int): IndexedSeq[A] = (0 until n).map(i => lerp(if (n == 1) 0.0 else i.toDouble / (n - 1)))
  def end: A = lerp(1.0)
}
