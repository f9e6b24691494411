package cc.drx

/** Enrichments for Tuple2.
 */
class DrxTuple2[A, B](val t: Tuple2[A, B]) extends AnyVal {  
  /**
   * Uses ==, so (1, 1L) counts as same and nulls compare without throwing.
   */
  def same = t._1 == t._2
}
