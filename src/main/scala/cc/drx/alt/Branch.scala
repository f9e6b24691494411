/*
 * Wraps an immutable List as a stack with the newest node at the head; push and pop return new
 * Branches, and printing lists nodes oldest-first.
 */
package cc.drx.alt

object Branch {
  def apply[A](node: A) = new Branch(List(node))
  def empty[A] = new Branch(List.empty[A])
}

final case class Branch[A](stack: List[A]) extends AnyVal {
  def /(node: A): Branch[A] = Branch(node :: stack)      // PUSH
  def isEmpty: Boolean = stack.isEmpty
  /**
   * Throws NoSuchElementException on an empty Branch, as List.head does; check isEmpty first.
   */
  def head: A = stack.head                               // TOP
  def tail: Branch[A] = Branch(stack.tail)               // POP
  def reverse: Branch[A] = Branch(stack.reverse) 
    // Reverses to root-first order, so Branch("a") / "b" prints "a / b".
    override def toString(): String = stack.reverse.mkString(" / ")
}
