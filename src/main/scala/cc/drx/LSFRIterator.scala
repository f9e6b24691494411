package cc.drx

/** Visits every element of xs once, in the order of an LSFR started from start. */
class LSFRIterator[A](xs: IndexedSeq[A], start: Int) extends Iterator[A] {
  private val n = xs.size
  // one or two elements need no shift register, which wants at least two bits
  private val lsfr = if (n > 2) Some(LSFR(n, start + 1)) else None
  private var i = 0
  def hasNext: Boolean = i < n
  def next(): A = {
    val k = lsfr.map(_.next() - 1).getOrElse((start + i) % n)
    i += 1
    xs(k)
  }
}
