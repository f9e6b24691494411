package cc.drx

/** Text plots for the console. */
object Plot {
  /** The piecewise-linear signal through the points, 72 columns by 12 rows, with its min and max. */
  def println(tvs: Seq[(Time, Double)]): Unit =
    if (tvs.isEmpty) Predef.println("(no points)")
    else {
      val (width, height) = (72, 12)
      val (t0, t1) = (tvs.head._1.s, tvs.last._1.s)
      val (v0, v1) = (tvs.map(_._2).min, tvs.map(_._2).max)
      def valueAt(t: Double) = tvs.zip(tvs.drop(1)).find { case (_, b) => t <= b._1.s }.fold(tvs.last._2) {
        case ((ta, va), (tb, vb)) => if (tb.s == ta.s) vb else va + (vb - va) * ((t - ta.s) / (tb.s - ta.s) max 0)
      }
      val rows = (0 until width).map { c =>
        val v = valueAt(t0 + (t1 - t0) * c / (width - 1))
        if (v1 == v0) height / 2 else ((v1 - v) / (v1 - v0) * (height - 1)).round.toInt
      }
      // each column also fills the rows up or down to the previous column's, so steps show
      val marks = rows.indices.map(c => (rows(c) min rows((c - 1) max 0), rows(c) max rows((c - 1) max 0)))
      val label = f"$v1%8.3g "
      for (r <- 0 until height) {
        val edge = if (r == 0) label else if (r == height - 1) f"$v0%8.3g " else " " * label.length
        Predef.println(edge + "|" + marks.map { case (lo, hi) => if (lo <= r && r <= hi) '*' else ' ' }.mkString)
      }
      Predef.println(" " * label.length + "+" + "-" * width)
      Predef.println(" " * label.length + " " + Time(t0).toString.fit(width - 8) + Time(t1).toString.fit(8, Style.Right))
    }
}
