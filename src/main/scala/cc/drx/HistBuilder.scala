/*
 * Counts how often each item is added, keeping the counts in a concurrent map. Every add is one
 * synchronized read-modify-write, and toHist copies the current counts into an immutable Hist.
 */
package cc.drx

import scala.collection.concurrent.TrieMap

class HistBuilder[A] { b =>
  private val itemCount: TrieMap[A, Int] = TrieMap.empty
  
  private def add(x: A, count: Int): Unit =
    // The lock stops two concurrent adds of the same key from overwriting each other and losing a
    // count.
    itemCount.synchronized { itemCount += (x -> (itemCount.getOrElse(x, 0) + count)) }
  
  def +=(x: A) =
    add(x, 1)
  
  def ++=(xs: Iterable[A]) =
    xs.foreach(x => add(x, 1))
  
  def ++=(xs: Iterator[A]) =
    xs.foreach(x => add(x, 1))

  def toHist: Hist[A] = new Hist(itemCount.toMap)
  
  def apply(x: A): Int          = itemCount.getOrElse(x, 0)
  def keys:        Iterable[A]  = itemCount.keys
  def iterator:    Iterator[A]  = itemCount.keysIterator
  def total:       Int          = itemCount.values.sum
}
