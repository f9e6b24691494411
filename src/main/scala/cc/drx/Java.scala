/*
 * Wraps a by-name block as a java.lang.Runnable, evaluated on each run.
 */
package cc.drx

object Java {
  def Runnable(f: => Unit): java.lang.Runnable = new java.lang.Runnable { def run(): Unit = f }
}
