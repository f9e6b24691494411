package cc.drx
package cross

import scala.sys.process._

/**
 * Extends AnyVal, so wrapping a ProcessBuilder usually allocates no extra object.
 */
final class DrxProcessBuilder(val p: ProcessBuilder) extends AnyVal {
  /** Lazy stream of the process's output lines. */
  def lineStream: Stream[String] = p.lineStream
  /** Lazy iterator over the process's output lines. */
  def lineIterator: Iterator[String] = p.lazyLines.iterator
}
