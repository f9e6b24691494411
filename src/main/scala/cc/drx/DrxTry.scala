package cc.drx

import scala.util.{Try, Success, Failure}

/** Enrichments for Try.
 */
class DrxTry[A](val t: Try[A]) extends AnyVal {
  /** If this Try is Success, return it.  Otherwise return the specified alternate.
   */
  def |(alternate: => Try[A]): Try[A] = t orElse alternate
  /** Unwrap the Try if Success, otherwise use the provided function to generate a value.
   */  
  def |(function: => A): A = t getOrElse function
  /** Monadic sequence function.
   */  
  def &(next: => Try[A]): Try[A] = if (t.isSuccess) next else t
  
  /** Unwrap the Try if Success, otherwise use the provided function to generate a value,
   *  printing the warning message to stderr if the value is used.
   */
  def getOrElseWithWarning(function: => A, warning: => String): A = 
    // The warning is printed only on Failure, because getOrElse evaluates its by-name default only
    // then.
    t getOrElse {
      Console.err.println(warning)
      function
    }
  
  /** If the Try is Success, return the value; if it is a Failure, print the error
   *  message and invoke the given function.
   */
  def |!(function: => A): A = t match {
    case Success(v) => v
    // Only the message is printed, without a stack trace; a null message prints as null.
    case Failure(e) =>
      System.err.println(e.getMessage)
      function
  }
}
