package cc.drx
import scala.math.{min, abs}

object Alg {
  /**
   * Returns maxDistance without computing when the length difference alone exceeds it; otherwise
   * the full distance is returned, which may exceed maxDistance.
   */
  def levenshtein[A](a: Iterable[A], b: Iterable[A], maxDistance: Int = 100): Int = { 
    // Get rough idea of size of needed correction by substraction
    val diff = abs(a.size - b.size)

    // Return fast if does not make sense to return distance
    if (diff > maxDistance) return maxDistance

    // Perform O(mn) correction after all
    levenshteinUnlimited(a, b)
  }
  
  def levenshteinUnlimited[A](a: Iterable[A], b: Iterable[A]): Int = {
    // Keep only the previous row of the distance matrix while folding over a
    (((0 to b.size).toList /: a){ 
      (prev, x) =>
        (prev zip prev.tail zip b).scanLeft(prev.head + 1){ 
          case (h, ((d, v), y)) =>
            // h is the cell to the left (insertion), v the one above (deletion), d the diagonal,
            // which costs 1 only on mismatch.
            min(min(h + 1, v + 1), d + (if (x == y) 0 else 1))
        }
    }).last    
  }
}
