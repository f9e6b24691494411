/*
 * Exposes a flat array as an m-by-n grid, read by flat index.
 */
package cc.drx

class GridArray[A](val m:Int, val n:Int, private val vs:Array[A]) extends Grid[A] {
  def apply(k:Int):A = vs(k)
}
