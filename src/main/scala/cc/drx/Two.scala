/*
 * Singleton constant with toInt fixed at 2, usable wherever Tuple2Index2 is expected.
 */
package cc.drx

case object Two   extends Tuple2Index2 {
  val toInt: Int = 2
}
