package cc.drx

//————————————————————————————————————————————————————————————————————————————————————————————————————————————————————
// Stat
//————————————————————————————————————————————————————————————————————————————————————————————————————————————————————
trait StatTrait[A] {
  def count : Long
  def std   : A
  def mean  : A
  def min   : A
  def max   : A
  /**
   * Calls all five members on every use, printing them in count, min, max, mean, std order.
   */
  override def toString = "StatTrait(count:%s min:%s max:%s mean:%s std:%s)".format(count, min, max, mean, std)
}
