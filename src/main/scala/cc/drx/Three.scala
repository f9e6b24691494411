/*
 * Singleton constant with toInt fixed at 3, typed only as IntegerType.
 */
package cc.drx

case object Three extends IntegerType {
  val toInt: Int = 3
}
