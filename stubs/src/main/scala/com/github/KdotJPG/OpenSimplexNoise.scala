package com.github.KdotJPG

/**
 * Stand-in for the OpenSimplexNoise class that Rand.scala imports, which no registry serves: own
 * seed-deterministic gradient noise on the integer lattice, smooth in 2, 3 and 4 dimensions and
 * roughly within -1..1. It keeps the constructor and the eval overloads that Rand calls.
 */
class OpenSimplexNoise(seed: Long) {
  def eval(x: Double, y: Double): Double = noise(Array(x, y))
  def eval(x: Double, y: Double, z: Double): Double = noise(Array(x, y, z))
  def eval(x: Double, y: Double, z: Double, w: Double): Double = noise(Array(x, y, z, w))

  // one pseudo-random gradient component in -1..1 per lattice point and axis
  private def gradient(cell: Array[Int], axis: Int): Double = {
    var h = seed ^ (axis + 1) * 0x9E3779B97F4A7C15L
    for (c <- cell) {
      h = (h ^ c) * 0xBF58476D1CE4E5B9L
      h ^= h >>> 31
      h *= 0x94D049BB133111EBL
      h ^= h >>> 29
    }
    (h >>> 11) * (2.0 / (1L << 53)) - 1.0
  }

  private def fade(t: Double): Double = t * t * t * (t * (t * 6 - 15) + 10)

  // blends the gradient ramps of the 2^d corners around p
  private def noise(p: Array[Double]): Double = {
    val d = p.length
    val base = p.map(x => math.floor(x).toInt)
    val frac = Array.tabulate(d)(i => p(i) - base(i))
    var sum = 0.0
    for (corner <- 0 until (1 << d)) {
      val cell = Array.tabulate(d)(i => base(i) + ((corner >> i) & 1))
      var dot = 0.0
      var weight = 1.0
      for (i <- 0 until d) {
        val bit = (corner >> i) & 1
        dot += gradient(cell, i) * (frac(i) - bit)
        val f = fade(frac(i))
        weight *= (if (bit == 1) f else 1 - f)
      }
      sum += weight * dot
    }
    sum
  }
}
