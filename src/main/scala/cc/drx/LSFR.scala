package cc.drx

/** Linear-feedback shift register (LFSR), a type of pseudo-random number generator */
trait LSFR[A] { def next(): A }
object LSFR {
  
  /** Returns a 32 bit LSFR capable of repeating a generated sequence after n iterations */
  def apply(n: Int, x0: Int = 1): LSFR[Int] = {
    // State zero is excluded, so n states need n+1 values, e.g. n = 10 gives 4 bits and n = 15
    // gives 4 bits.
    val nBit = (n+1).log(2.0).ceil.toInt // number of bits required to provide n possible states
    // Only entries 0 to 32 exist, so an n needing more than 32 bits throws here.
    val taps = tapLookup32(nBit)
    new LSFR32(x0, taps, nBit, n)
  }
  
  /**
   * Entries are separated by ';' and taps by ','. Entry k sits at index k and starts with k
   * itself.
   */
  private final lazy val tap32 =
    "0;0;2,1;3,2;4,3;5,3;6,5;7,6;8,6,5,4;9,5;10,7;11,9;12,6,4,1;13,4,3,1;14,5,3,1;15,14;16,15,13,4;" +
    "17,14;18,11;19,6,2,1;20,17;21,19;22,21;23,18;24,23,22,17;25,22;26,6,2,1;27,5,2,1;28,25;29,27;" +
    "30,6,4,1;31,28;32,22,2,1"
  private final lazy val tap64 =
    "33,20;34,27,2,1;35,33;36,25;37,5,4,3,2,1;38,6,5,1;39,35;40,38,21,19;41,38;42,41,20,19;" +
    "43,42,38,37;44,43,18,17;45,44,42,41;46,45,26,25;47,42;48,47,21,20;49,40;50,49,24,23;51,50,36,35;" +
    "52,49;53,52,38,37;54,53,18,17;55,31;56,55,35,34;57,50;58,39;59,58,38,37;60,59;61,60,46,45;" +
    "62,61,6,5;63,62;64,63,61,60;65,47"
  
  private lazy val tapLookup32 = tapParse(tap32)
  /**
   * Appending keeps each index equal to its bit count.
   */
  private lazy val tapLookup64 = tapLookup32 ++ tapParse(tap64)
  
  private def tapParse(spec: String): Array[Array[Int]] = spec.split(';').map(_.split(',').map(_.toInt))

}
