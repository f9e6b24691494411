package cc.drx

/**Fast Fourier Transform Class supporting [[http://en.wikipedia.org/wiki/Arithmetic Arithmetic]]*/
class FFT (val in:Iterable[Complex], val dt:Double) extends Iterable[FFT.Bin] {
  import FFT.Bin
  type Power = Double
  
  /**The Cooley-Tukey algorithm is defined recursively, this function simplifies taking of alternating slices and applying the FFT.*/
  private def _fft(in:Vector[Complex], direction:Complex, scalar:Int):IndexedSeq[Complex] = in.length match {
    case 1 => in.toVector
    case N @ _ => {
      // Every recursion level must be even, so only powers of two get through. A length of 12
      // splits to 6, then to 3, and the assume fails there.
      assume(N % 2 == 0, "The Cooley-Tukey FFT algorithm only works when the length of the input is even. (recursion implies starting with 2^n)")
      val evens = _fft(in.iterator.evens.toVector, direction, scalar) //forced to .toVector by Iterator.evens
      val odds  = _fft(in.iterator.odds.toVector , direction, scalar) //forced to .toVector by Iterator.odds
      def leftRightPair(k:Int) = {
        val base   = (evens(k) / scalar)
        // The exponent is ±2πik/N, since direction is ±2i. ifft passes scalar 2, and halving at
        // each of the log2 N levels divides by N overall. For N=8 that is three levels, so 2^3 =
        // 8.
        val offset = (direction * (pi * k / N)).exp * odds(k) / scalar
        (base + offset, base - offset)
      }
      // Pair k fills output k and output k+N/2, so left must come before right.
      val pairs = for(k <- 0 until N/2) yield leftRightPair(k) //IndexedSeq
      val left  = pairs.map( _._1 )                            //IndexedSeq
      val right = pairs.map( _._2 )                            //IndexedSeq
      (left ++ right) 
    }
  }
  
  /**The Discrete [[http://en.wikipedia.org/wiki/Fast_Fourier_transform Fourier Transform]] (DFT) of this objects input (`in`). 
   * Technically, this is a [[http://en.wikipedia.org/wiki/Discrete_Fourier_transform#Definition _non-unitary_ FFT]], 
   * but it is called an `fft` because it runs in `O(n log n)`, as opposed to `O(n^2)`.
   */
  lazy val fft: Seq[Complex] = _fft(in.toVector, new Complex(0.0, +2.0), 1)
  //DFT[x_, n_] := Table[Sum[x[[m + 1]] Exp[+2 \[Pi] I n m/Length[x]], {m, 0, Length[x] - 1}], {n, 0, Length[x] - 1}]

  /**The Inverse Discrete [[http://en.wikipedia.org/wiki/Fast_Fourier_transform Fourier Transform]] (DFT) of this objects input (`in`). 
   * Technically, this is a [[http://en.wikipedia.org/wiki/Discrete_Fourier_transform#Definition _non-unitary_ FFT]], 
   * but it is called an `fft` because it runs in `O(n log n)`, as opposed to `O(n^2)`.
   */
  lazy val ifft:Seq[Complex] = _fft(in.toVector, new Complex(0.0, -2.0), 2)
  //IDFT[x_, n_] := Table[1/Length[x] Sum[x[[m + 1]] Exp[-2 \[Pi] I n m/Length[x]], {m, 0, Length[x] - 1}], {n, 0, Length[x] - 1}]
  
  /**The positive Frequencies corresponding to the [[cc.drx.FFT.power power]] spectrum.*/
  lazy val freq:Seq[Frequency]      = for(x <- 0 to powerSize) yield new Frequency(x / dt / fftSize hz) //cycles / sec
  
  private lazy val fftSize   = fft.size
  /**
   * freq runs 0 to powerSize, so it holds one more entry than power. With N=8 and dt=0.1, freq is
   * 0, 1.25, …, 5 Hz (five values) but power has four.
   */
  private lazy val powerSize = fftSize/2  
  
  /**The Power Spectrum of [[cc.drx.FFT.fft fft]], normalized by the factor (1/[[cc.drx.FFT.fftSize fftSize]]).*/
  lazy val power:Seq[Power]      = fft.take(powerSize).map {_.normSq/fftSize}                       //Power
  /**The Phase of [[cc.drx.FFT.fft fft]], in [[cc.drx.Angle Angle]]s.*/
  lazy val phase:Seq[Angle]      = fft.take(powerSize).map {x => new Angle(x.phase)}                //Angle of Complex is Real
  /**The absolute value (or modulus) of [[cc.drx.FFT.fft fft]]. This is an amplitude spectral density (ASD).*/
  lazy val abs:Seq[AmpSpecDen]   = fft.take(powerSize).map {_.abs}                                  //AmpSpec

  lazy val freqBound  = Bound(freq.head, freq.last)
  /**
   * peaks is sorted by descending power, so last is the minimum. This needs at least two inputs;
   * otherwise peaks is empty and head throws.
   */
  lazy val powerBound = Bound[Power](peaks.last.power, peaks.head.power)
  lazy val absBound   = Bound[AmpSpecDen](peaks.last.abs, peaks.head.abs)

  def iterator = bins.iterator
  
  /**
   * Bin i sits at i/(dt·N) Hz.
   */
  lazy val bins:Seq[Bin] = for( (c,i) <- fft.zipWithIndex.take(powerSize)) yield {val b = new Bin(i/dt / fftSize hz, c, fftSize); b}
  
  lazy val peaks:Seq[Bin] = bins.toSeq.sortBy[Double](-_.power)
}

object FFT {
  /**A single FFT Bin with:
   * - `freq`  - Frequency
   * - `value` - Complex value from FFT
   * - `Int`   - the `fftSize`, which is needed to normalize the power; this is the same for all Bins of an [[cc.drx.FFT FFT]]
   * 
   * As everything in a Bin is a simple value, calculated from the inputs, I used a 'case class' 
   * http://docs.scala-lang.org/tutorials/tour/case-classes.html
   */
  case class Bin(freq:Frequency, value:Complex, fftSize:Int) {
    lazy val power = value.normSq/fftSize
    lazy val abs   = value.abs
    lazy val phase = value.phase
  }

  def apply(in:Iterable[Complex], dt:Double) = new FFT(in, dt)

  /**
   * Both overloads erase to apply(Iterable, Double), so the DummyImplicit parameter keeps their
   * JVM signatures distinct.
   */
  def apply(in:Iterable[Double], dt:Double)(implicit d:DummyImplicit) = new FFT(in.map {new Complex(_,0.0)}, dt)
  
  /**Hann Window*/
  def hann(in:Iterable[Double], dt:Double) = {
    val ds = in.toArray
    val N = ds.size
    val k = tau / N.prev
    val ws = for( (d,n) <- ds.zipWithIndex)  yield new Complex(d * (k * n).cos.not / 2, 0.0)
    new FFT(ws, dt)
  }
}
