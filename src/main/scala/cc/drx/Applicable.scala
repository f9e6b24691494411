package cc.drx

trait Applicable[-A, +B] {
  /** Apply operator */
  def apply(x: A): B
  
  /** Alternative apply operator */
  def ! (a: A): B = apply(a)
  /**
   * Without an argument, ! yields apply as a function value, usable wherever A => B is expected.
   */
  def !  : A => B = apply
}
