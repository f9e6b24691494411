package cc.drx.predef

/**
 * Total ordering places NaN above all Doubles, so sorts stay consistent.
 */
trait CrossVersionPredef {
  // Double ordering picked up implicitly when sorting or comparing Doubles
  implicit val defaultDoubleOrdering = Ordering.Double.TotalOrdering
}
