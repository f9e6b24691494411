package cc.drx

import scala.annotation.tailrec
import scala.collection.mutable.{Map => MMap}
import scala.collection.TraversableOnce

/** Enrichment for `TraversableOnce[A]`.
  */
final class DrxTraversableOnce[A](val xs: TraversableOnce[A]) extends AnyVal {
  /** Alias for `sampleByRatio`.
    *
    * Take random elements by a ratio, eg. 0.75="drop 25%".
    */
  def sample(reductionRatio: Double)
    (implicit rand: Rand): TraversableOnce[A] = sampleByRatio(reductionRatio)

  /** Take random elements by a ratio, eg. 0.75="drop 25%".
    *
    * Convenient argument values:
    *   - 0.99 => drop 1% at random
    *   - 0.95 => drop 5% at random
    *   - 0.75 => drop 25% at random
    *   - 0.5 => toss a coin
    */
  def sampleByRatio(reductionRatio: Double)
    (implicit rand: Rand): TraversableOnce[A] = {
    require(reductionRatio <= 1d, "reduction by more than 100% is an error")
    xs.filter(_ => rand.uniform() < reductionRatio)
  }

  /** Select n-in-sequence elements from `xs` by optionally specifying an offset,
    * taking n elements, skipping m elements, and repeat.
    */
  def skip(skipSize: Int, takeSize: Int = 1, offset: Int = 0): TraversableOnce[A] = {
    val modulus = takeSize + skipSize
    // Starting at -1 gives the first element index 0. For example, skip(2) keeps indices 0, 3, 6,
    // and odds keeps 1, 3, 5.
    var i = -1
    xs.filter { _ =>
      i = i + 1
      (i) >= offset && (i - offset) % modulus < takeSize
    }
  }

  /** Every other element starting with the head. */
  def evens: TraversableOnce[A] = skip(skipSize = 1, takeSize = 1, offset = 0)

  /** Every other element starting with the second element. */
  def odds: TraversableOnce[A] = skip(skipSize = 1, takeSize = 1, offset = 1)

  /** Unfiltered stats for all elements using a Double projection. */
  def statBy(f: A => Double): Stat = xs.foldLeft(Stat()){ (stat, x) => stat + f(x) }

  /** Stats for all elements using a Vec projection. */
  def statBy(f: A => Vec): StatVec = xs.foldLeft(StatVec()){ (stat, x) => stat + f(x) }

  /** Fit each element to the size of the largest element plus one. */
  def fitString: String = {
    if (xs.isEmpty) ""
    else {
      val strings = xs.map(_.toString).toList
      val maxLength = strings.maxBy(_.size).size
      strings.fitString(sizes = maxLength + 1)
    }
  }

  /** Fit a `String` to fixed widths specified by a variable argument list in order and repeating.
    *
    * Each element of `sizes` specifies the width of `String`-ified elements of `xs`.
    *
    * See also [[String.fit]].
    */
  def fitString(sizes: Int*): String = {
    if (xs.isEmpty) ""
    else if (sizes.isEmpty) fitString
    else {
      // Widths repeat for as long as needed, and zipped stops at the end of xs. For example, sizes
      // (3,5) on three elements give widths 3, 5, 3.
      val repeatedSizes = Stream.continually(sizes).flatten
      (xs.toTraversable, repeatedSizes).zipped
        .map{ case (x, w) => x.toString.fit(w) }
        .mkString("")
    }
  }

  /** Map elements onto their right side in sequence, `x -> x.f`. */
  def mkMap[B](f: A => B): Map[A,B] = xs.map(x => x -> f(x)).toMap

  /** Alias for [[zipFrom]]. */
  def mapBy[B](f: A => B): Map[B,A] = zipFrom(f).toMap

  /** Alias for [[zipWith]]. */
  def mapWith[B](f: A => B): Map[A,B] = zipWith(f).toMap

  /** Pair up each element with its projection, `x -> f(x)`. */
  def zipWith[B](f: A => B): TraversableOnce[(A,B)] = xs.map( x =>
    x -> f(x)
  )

  /** Alias for [[zipIf]]. */
  def mapIf[B](pf: PartialFunction[A,B]): Map[A,B] = zipIf(pf).toMap

  /** Like `zipWith` but accepts a `PartialFunction`. */
  def zipIf[B](pf: PartialFunction[A,B]): TraversableOnce[(A,B)] =
    // isDefinedAt is checked first, so elements outside pf's domain are dropped instead of
    // failing.
    for (x <- xs if pf.isDefinedAt(x)) yield x -> pf(x)

  /** Pair up each element with its inverse projection, `f(x) -> x`. */
  def mapFrom[B](f: A => B): Map[B,A] = zipFrom(f).toMap

  /** Pair up each projection with its element, `f(x) -> x`. */
  def zipFrom[B](f: A => B): TraversableOnce[(B,A)] = xs.map( x =>
    f(x) -> x
  )

  /** Zip with `ys` by applying `f(x,y)`. */
  def zipTo[B,C](ys: TraversableOnce[B])(f: (A,B) => C): TraversableOnce[C] = {
    // zip stops at the shorter of the two inputs.
    xs.toSeq.zip(ys.toSeq).map {
      case (x,y) => f(x,y)
    }
  }

  /** Convolve with a [[Filter]]. */
  def convolve(f: Filter, gapDetect: Option[Time] = None)
    (tu: A => (Time,Double)): TraversableOnce[(Time,Double)] = f.convolve[A](gapDetect)(tu)(xs)

  /** Relative frequency of elements satisying the predicate. */
  def ratioWhere(p: A => Boolean): Ratio = {
    // Long counters avoid Int overflow on very long inputs. An empty input yields Ratio(0, 0).
    var i = 0l
    var found = 0l
    xs.foreach { x =>
      i = i + 1
      if (p(x)) found = found + 1
    }
    Ratio(found, i)
  }

  /** Number of elements satisying the predicate. */
  def countWhile(f: A => Boolean): Int = {
    // Every match in the whole input is counted. Counting does not stop at the first element that
    // fails f.
    var i = 0
    xs.foreach { x =>
      if (f(x)) i = i + 1
    }
    i
  }

  /** Map of counts by key. */
  def countBy[B](f: A => B): Map[B, Int] = {
    // The default of 0 lets the first sight of a key read 0. toMap drops the default.
    val m = MMap.empty[B, Int].withDefaultValue(0)
    for (x <- xs) {
      val k = f(x)
      m(k) = m(k) + 1
    }
    m.toMap
  }

  /** Group elements under a predicate measured between two neighbors in sequence. */
  def groupWhile(f: (A,A) => Boolean): Vector[Vector[A]] = {
    @tailrec
    def pack(gs: Vector[Vector[A]], g: Vector[A], ps: Seq[(A,A)]): Vector[Vector[A]] = {
      // The run still open is added here, so the last group is kept.
      if (ps.isEmpty) gs :+ g
      else {
        val (a, b) = ps.head
        if (f(a, b)) pack(gs, g :+ b, ps.tail)
        else pack(gs :+ g, Vector(b), ps.tail)
      }
    }

    val gs = Vector[Vector[A]]()
    if (xs.isEmpty) gs
    else {
      // toSeq lets the input be read again for head, tail and zip. An Iterator could only be read
      // once.
      val xs1 = xs.toSeq
      val g = Vector(xs1.head)
      val xs2 = xs1.tail
      // A single element has no neighbour pairs, so it forms one group. For example, 1,2,3,3 gives
      // [[1],[2],[3,3]].
      if (xs2.nonEmpty) pack(gs, g, xs1 zip xs2)
      else Vector(g)
    }
  }

  /** Like Haskell `group`.
    *
    * {{{Prelude> :m Data.List
       Prelude Data.List> group [1,2,3,3,4,5,1,1,1]
       [[1],[2],[3,3],[4],[5],[1,1,1]]
      }}}
    */
  def groupRuns: Vector[Vector[A]] = groupWhile(_ == _)

  /** Like [[groupRuns]] but by projection `f`. */
  def groupRunsBy[B](f: A => B): Vector[Vector[A]] = groupWhile(f(_) == f(_))

  /** Massage to rand. */
  def rand(implicit r: Rand): Stream[A] = { val ys = xs.iterator.toIndexedSeq; Stream.continually(r(ys)) }

  /** Shuffle elements at random. */
  def shuffle(implicit r: Rand): TraversableOnce[A] = r.shuffle(xs.iterator.toSeq)

  /** Alias for `xs.map(f)`. */
  def /@[B](f: A => B) = xs.map(f)

  /** Alias for `xs.map(f)`. */
  def /@[B](f: Applicable[A,B]) = xs.map(a => f(a))

  /** Per element execution and delay, if necessary, in order to achieve given frequency. */
  def foreachBy(dt: Time)
    (f: A => Unit)
    (implicit sc: ScheduledContext, ec: ExecutionContext): Future[Unit] = {

    // The first element runs at once and each later one runs after a dt delay. Each step is
    // chained with flatMap, so calls to f never overlap. n elements take about (n-1)*dt.
    def next(it: Iterator[A], first: Boolean): Future[Unit] = {
      if (!it.hasNext) DrxFuture.unit
      else if (first) Future(f(it.next))
        .flatMap(_ => next(it, false))
      else dt.delay(f(it.next))
        .flatMap(_ => next(it, false))
        .flatMap(_ => DrxFuture.unit)
    }

    next(xs.toIterable.iterator, true)
  }

  /** Execute futures in linear sequence, as opposed to parallel execution. */
  def mapLinear[B](f: A => Future[B])
    (implicit ec: ExecutionContext): Future[List[B]] = xs.foldLeft(Future(List.empty[B])) {
      // acc must complete before f(x) is called, so the futures run one at a time. After a failure
      // no later f runs, and the result fails with that error. Results are prepended and then
      // reversed once to restore input order.
      case (acc, x) => for {
        bs <- acc
        b <- f(x)
      } yield b :: bs
    }.map(_.reverse)

  /** None if empty, Some otherwise. */
  def getNonEmpty: Option[TraversableOnce[A]] = {
    if (xs.isEmpty) None
    else Some(xs)
  }

}
