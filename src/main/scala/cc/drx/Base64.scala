package cc.drx

import Data.{Radix64, Whitespace}

object Base64 {
  /**
   * Maps each char code to its 6-bit value; '=' gives -9, whitespace -5, and unknown chars -1 from
   * indexOf.
   */
  private val Base64lookup = (0 to 255).toArray.map{ i => i.toChar match {
    case '='                         => -9
    case c if Whitespace contains c  => -5
    case c                           => Radix64.indexOf(c)
  }}

  def encode(in: Array[Byte]): String = {
    val out = new StringBuilder
    val N   = in.length
    var b   = 0
    
    def add(x: Int) = {
      out += Radix64(x)
    }
    
    // Each group of 3 bytes becomes 4 chars, so 5 bytes give 8 chars and the last group ends in
    // '='.
    for (i <- 0 until N by 3) {
      // byte 1: six high bits
      // byte 2: two low bits
      b = (in(i) & 0xfc) >> 2
      add(b)
      b = (in(i) & 0x03) << 4

      if (i + 1 < N) {
        // byte 2: four high bits
        // byte 3: four lo bits
        b |= (in(i + 1) & 0xf0) >> 4
        add(b)
        b = (in(i + 1) & 0x0f) << 2

        if (i + 2 < N) {
          // byte 3: two high bits
          // byte 4: six low bits
          b |= (in(i + 2) & 0xc0) >> 6
          add(b)
          b = in(i + 2) & 0x3f
          add(b)
        }
        else{
          // byte 3: two high bits
          // byte 4: zero padding
          add(b)
          out += '='
        }
      }
      else {
        // byte 2: four high bits
        // byte 3: zero padding
        // byte 4: zero padding
        add(b)
        out ++= "=="
      }
    }
    out.toString
  }
  def decode(in: String): Array[Byte] = {
    val N = in.length

    // Input whose length is not a multiple of 4 yields an empty array rather than an error.
    if (N % 4 != 0)
      return Array[Byte]()

    val b         = new Array[Int](4)
    var decoded   = new Array[Byte](0)
    
    def add(x: Int) =
      if (x >= 0)
        // toByte keeps only the low 8 bits, dropping the high bits shifted out of b(0) << 2.
        decoded :+= x.toByte
    
    for (i <- 0 until N by 4) {
      b(0) = Base64lookup(in(i + 0))
      b(1) = Base64lookup(in(i + 1))
      b(2) = Base64lookup(in(i + 2))
      b(3) = Base64lookup(in(i + 3))

      // A negative lookup such as '=' (-9) stays negative after the shift and OR, so add drops it.
      add(b(0) << 2 | b(1) >> 4)

      if (b(2) < 64) {
        add(b(1) << 4 | b(2) >> 2)

        if (b(3) < 64) {
          add(b(2) << 6 | b(3))
        }
      }
    }
    decoded
  }
}
