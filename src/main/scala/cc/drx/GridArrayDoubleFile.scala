/*
 * Exposes doubles read through an ArrayDoubleFile as a grid of m rows of n values, read by flat
 * index.
 */
package cc.drx

import java.io.File

class GridArrayDoubleFile(val m:Int, val n:Int, private val vs:ArrayDoubleFile)
  extends Grid[Double] {
  /**
   * Row i skips i*n elements and takes the next n, so with n=4, row 2 is elements 8 to 11.
   */
  override def row(i:Int):Iterable[Double] = this.drop(i*n).take(n)
  def apply(k:Int):Double = vs(k)
}

object GridArrayDoubleFile {
  def apply(m:Int, n:Int, f:File):GridArrayDoubleFile =
    new GridArrayDoubleFile(m, n, ArrayDoubleFile(f, m*n))
}
