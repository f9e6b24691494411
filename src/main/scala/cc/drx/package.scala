package cc

/**
 * Puts the predef in scope for every file of package cc.drx: the Try, Future, Regex aliases, the
 * named colors, the constants and the richDrx views.
 */
package object drx extends drx.predef.All with drx.predef.CrossVersionPredef with drx.predef.AsScalaCollection {
  type AmpSpecDen = Double
  /** MATLAB logicals; the MAT library has no Bool of its own. */
  type Bool = Boolean

  implicit def JavaFileToDrxFile(f: java.io.File): File = File(f)
  implicit def richDrxCalendar(c: java.util.Calendar): Date.Calendar = new Date.Calendar(c)
  /** The Iterable half of the collection enrichments: groupRunsBy, zipTo, mapWith, fitString ... */
  implicit def richDrxTraversableOnce[A](v: Iterable[A]): DrxTraversableOnce[A] = new DrxTraversableOnce(v)
}
