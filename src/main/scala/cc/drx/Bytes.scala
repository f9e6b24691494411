package cc.drx

/** A count of bytes, printed in binary units. */
case class Bytes(n: Long) {
  def -(that: Bytes): Bytes = Bytes(n - that.n)
  override def toString: String = {
    val units = List("B", "KiB", "MiB", "GiB", "TiB", "PiB")
    val k = (0 until units.size).takeWhile(i => n.abs >= math.pow(1024, i)).lastOption.getOrElse(0)
    if (k == 0) s"${n}B" else f"${n / math.pow(1024, k)}%.1f${units(k)}"
  }
}
