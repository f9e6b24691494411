package cc.drx

/** An m by n grid stored flat, row after row. */
trait Grid[A] extends Iterable[A] {
  def m: Int
  def n: Int
  def apply(k: Int): A
  def apply(i: Int, j: Int): A = apply(i * n + j)
  def row(i: Int): Iterable[A] = (0 until n).map(apply(i, _))
  def iterator: Iterator[A] = Iterator.range(0, m * n).map(apply(_))
}

/** Counts per item, as made by a HistBuilder. */
class Hist[A](val counts: Map[A, Int]) extends Iterable[(A, Int)] {
  def iterator: Iterator[(A, Int)] = counts.iterator
  def apply(a: A): Int = counts.getOrElse(a, 0)
  def total: Int = counts.values.sum
}
