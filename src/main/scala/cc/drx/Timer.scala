package cc.drx

object Timer {
  /** Runs body and prints how long it took under name. */
  def apply[A](name: String)(body: => A): A = {
    val t0 = System.nanoTime
    val res = body
    println(Color.Grey.ansi(s"$name: ${Time((System.nanoTime - t0) * 1e-9)}"))
    res
  }
}
