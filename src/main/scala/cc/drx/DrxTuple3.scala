package cc.drx

/** Enrichments for Tuple3.
 */
class DrxTuple3[A, B, C](val t: Tuple3[A, B, C]) extends AnyVal {  
  /**
   * Both checks compare against the first element, relying on == being transitive.
   */
  def same = t._1 == t._2 && t._1 == t._3
}
