/*
 * Singleton constant with toInt fixed at 1, usable wherever Tuple2Index1 is expected.
 */
package cc.drx

case object One   extends Tuple2Index1 {
  val toInt: Int = 1
}
