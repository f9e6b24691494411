/*
 * A prefix tree of branches, stored with each branch's last element at the root: Tree(branch)
 * reverses the branch and nests one single-key map per element, ending in an empty leaf. The
 * contains, supports and startsWith methods reverse their argument the same way and walk down from
 * the root. Trees combine with ++, which merges child maps key by key at every level, and + adds
 * one branch through ++.
 */
package cc.drx
package alt

//————————————————————————————————————————————————————————————————————————————————————————————————————————————————————
// Tree
//————————————————————————————————————————————————————————————————————————————————————————————————————————————————————
case class Tree[A](nodes: Map[A, Tree[A]]) {
  /**
   * Leaf keys print bare and inner keys print as key:subtree, so a tree holding only a branch a,b
   * prints as Tree(b:Tree(a)).
   */
  override def toString = nodes map {case (k, v) => if (v.isEmpty) k else k + ":" + v} mkString("Tree(", ", ", ")")
  def isEmpty  = nodes.isEmpty
  def nonEmpty = nodes.nonEmpty
  /**
   * Reaching a leaf means a whole stored path matched, so this is true; running out of branch
   * before a leaf, or meeting a missing key, is false.
   */
  def startsWithInverted(branch: Branch[A]): Boolean = if (nodes.isEmpty) true else if (branch.isEmpty) false else nodes.get (branch.head) map (_.startsWithInverted(branch.tail)) getOrElse (false)
  def startsWith        (branch: Branch[A]): Boolean = startsWithInverted(branch.reverse)
  // branch is walked root first; with allowClipping a leaf of this tree accepts whatever is left of the branch
  private def containsReverse(branch: Branch[A], allowClipping: Boolean): Boolean =
    // With clipping, an empty subtree accepts any remaining elements, so a stored b,a supports the
    // walk b,a,x.
    if (allowClipping && isEmpty) true else {
      // An empty branch counts as contained, and the last element only needs to be a key at this
      // level, not a leaf.
      if      (branch.isEmpty     ) true
      else if (branch.tail.isEmpty) nodes.contains(branch.head)
      else                          nodes.get     (branch.head) map (_.containsReverse(branch.tail, allowClipping)) getOrElse (false)
    }
  def contains        (branch: Branch[A]): Boolean = containsReverse(branch.reverse, allowClipping = false)
  def containsReverse (branch: Branch[A]): Boolean = containsReverse(branch, allowClipping = false)
  /**
   * The nonEmpty guard is needed because clipping on an empty tree would otherwise accept every
   * branch.
   */
  def supports        (branch: Branch[A]): Boolean = nonEmpty && containsReverse(branch.reverse, allowClipping = true)
  def supportsReverse (branch: Branch[A]): Boolean = nonEmpty && containsReverse(branch,         allowClipping = true)
  def +  (branch: Branch[A]): Tree[A] = this ++ Tree(branch)
  def ++ (that: Tree[A]): Tree[A] = {
    Tree(that.nodes.keys.foldLeft(this.nodes) {
      case (hash, k) =>
        // A key present in both trees keeps the recursive merge of both subtrees; otherwise that
        // tree's subtree is taken as is.
        val stepFamily = if (hash contains k) hash(k) ++ that.nodes(k) else that.nodes(k)
        hash + (k -> stepFamily)
    })
  }
}

object Tree {
         def apply[A]() : Tree[A] = empty[A]
  private def inverted[A](branch: Branch[A]): Tree[A] = {
    if (branch.isEmpty) Tree[A](Map.empty[A, Tree[A]])
    else                Tree[A](Map(branch.head -> inverted(branch.tail)))
  }
  /**
   * Reversing before inversion makes the branch's last element the root key.
   */
  def apply[A](branch: Branch[A]): Tree[A] = inverted(branch.reverse)
  def empty[A] : Tree[A] = new Tree[A](Map.empty)
}
