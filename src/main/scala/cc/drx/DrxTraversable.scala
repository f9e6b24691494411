package cc.drx

import scala.annotation.tailrec
import scala.collection.{GenTraversable, Traversable}

/** Enrichment for `Traversable[A]`.
  */
final class DrxTraversable[A](val xs: Traversable[A]) extends AnyVal {
  /** `transpose` for trimming "ragged" collections. */
  def transposeSafe[B](implicit asTraversable: A => GenTraversable[B]): Traversable[Traversable[B]] = {
    val minSize: Int = {
      // An empty xs throws here, because minBy has no element to pick.
      val minBy: A = xs.minBy(asTraversable(_).size)
      asTraversable(minBy).size
    }
    // Each row is cut to the shortest row so transpose sees equal lengths. For example, rows
    // (1,2,3) and (4,5) give (1,4) and (2,5).
    xs.map(_.take(minSize)).transpose
  }

  def mkSpaces: String = xs.mkString(" ")

  /** Predicate for whether or not elements are all the same. */
  def same: Boolean = xs.headOption.map(h => xs.forall(_ == h)).getOrElse(true)

  /** Alias for [[cc.drx.Scale.apply[A,B](domain:Traversable*]] */
  def -->[B](range: Bound[B]): Scale.OrdinalBoundedRange[A, B] = Scale(xs, range)

  /** Alias for [[cc.drx.Scale.apply[A,B](domain:Traversable*]] */
  def -->[B](range: Traversable[B]): Scale.Ordinal[A, B] = Scale(xs, range)

  /** Convenient way to create a tuple, if safe to try. */
  def toTuple2: Try[(A, A)] = {
    // Only the first two elements are forced, so a longer input succeeds with its first two.
    val vs = xs.take(2).toList
    if (vs.size.equals(2))
      Success((vs.head, vs.last))
    else Failure(Exception.ArgumentSize)
  }

  /** Convenient way to create a tuple, if safe to try. */
  def toTuple3: Try[(A, A, A)] = {
    val vs = xs.take(3).toList
    if (vs.size.equals(3))
      Success((vs.head, vs.tail.head, vs.last))
    else Failure(Exception.ArgumentSize)
  }

  /** True if `ys` occur in `xs` in the same order with possible intermediate and non-occurring elements. */
  def containsSubsequence(ys: Traversable[A]): Boolean = DrxTraversable.containsSubsequence(xs, ys)
}

object DrxTraversable {
  @tailrec
  def containsSubsequence[A](xs: Traversable[A], ys: Traversable[A]): Boolean = {
    // An empty ys gives false, not true.
    if (xs.isEmpty || ys.isEmpty) return false
    val y = ys.head
    val ysRest = ys.drop(1)
    val xsRest = xs.dropWhile(_ != y)
    if (ysRest.isEmpty && xsRest.nonEmpty) true
    else {
      // Dropping the matched element stops one x from matching two ys. For example, xs (1,2,3) and
      // ys (1,3) match 1, then search (2,3) for 3.
      val xsNext = xsRest.drop(1)
      containsSubsequence(xsNext, ysRest)
    }
  }
}
