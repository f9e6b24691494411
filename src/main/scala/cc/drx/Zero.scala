/*
 * Singleton constant with toInt fixed at 0, typed only as IntegerType.
 */
package cc.drx

case object Zero  extends IntegerType {
  val toInt: Int = 0
}
