package cc.drx

/** Filters a time series of samples, one output sample per input; a gap longer than gapDetect restarts it. */
trait Filter {
  def convolve[A](gapDetect: Option[Time])(tu: A => (Time, Double))(xs: IterableOnce[A]): IterableOnce[(Time, Double)]
}
