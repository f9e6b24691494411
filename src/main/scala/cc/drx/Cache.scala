/*
 * Memoizes a function per key in a concurrent TrieMap: apply runs valueOf only on a miss, empty
 * clears every entry, and the companion wraps any function K => V.
 */
package cc.drx

import scala.collection.concurrent.TrieMap

// =============================================================================
// Cache 
// =============================================================================
abstract class Cache[K, V] {
  protected def valueOf(src: K): V
  private val cache = TrieMap.empty[K, V]
  final def apply(src: K) = cache.getOrElseUpdate(src, valueOf(src))
  final def empty = cache.clear()
  final def values = cache.values
}
object Cache {
  def apply[K, V](makeValue: K => V) = new Cache[K, V] {
    def valueOf(src: K) = makeValue(src)
  }
}
