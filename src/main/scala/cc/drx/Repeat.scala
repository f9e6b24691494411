package cc.drx

object Repeat {

  /** Repeat an operation n times */
  @annotation.tailrec
  def apply(n:Long)(f: =>Unit) {
    // Zero or negative n runs f no times.
    if(n>0){
      f
      apply(n-1){f}
    }
  }

  /** Repeat an operation n times, starting with a, and applying f to the previous result.
   * This can also be used to simply repeat some value, if the value of a is immutable and f==identity.
   */
  @annotation.tailrec
  def iterate[T](n:Long)(a:T)(f: T=>T):T =
    if(n<=0) a else iterate(n-1)(f(a))(f)

  /** scanRight
   * Repeat n times, each step prepending f(a.head) to a,
   * so the most recent result ends up at the head of the list
   */
  @annotation.tailrec
  def scanRight[T](n:Long)(a:List[T])(f: T=>T):List[T] =
    // a must be non-empty, since a.head throws otherwise. With n=2, a=List(1) and f=_+1 the result
    // is List(3,2,1).
    if(n<=0) a else scanRight(n-1)( f(a.head)::a)(f)

}
