package cc.drx

object Signal {
  type TVS = Seq[(Time, Double)]
  private val ConsPat = "(^|\\s)(-?\\d)".r
  private val SpecPat = {
    val num = raw"[0-9\-.E]+"
    val ws = raw"[\s,]*"
    val kind = raw"[cCrRhHzZ]"
    val tspec = raw"[/@%]"
    s"$ws($kind)$ws($num)?$ws($tspec$num)?$ws".r
  }
  private val empty = Seq[(Time, Double)]()
  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      printExampleSpecs; return
    }
    val tvs = {
      val spec = args.toSeq.mkSpaces
      val frameWidth = 1.s
      val dt = 30.hz.inv
      fromSpec(spec, frameWidth = frameWidth, dt = dt)
    }
    Plot println tvs
  }
  def printExampleSpecs = {
    val Specs =
      Kson(raw"""
    zCCCccCcz                    desc: 3211 pulse
    z%0.5CCCccCcz                desc: 3211 pulse with frameWidth 3
    zCz                          desc: pulse (square)
    zCcz                         desc: doublet (square)
    zRrz                         desc: pulse (triangle)
    zRrrRz                       desc: doublet (triangle)
    C1 Z                         desc: start at constant drop to zero
    Z@3C1/3                      desc: start at 3s a pulse
    Z@0.2C1Z                     desc: start at 0.2s a pulse
    Z R1/.25 H H H R-1/.25 H/1   desc: doublet (trapezoid)
    C1 C0                        desc: start at constant drop to zero
    1 0                          desc: start at constant drop to zero
    """)
    for {spec <- Specs.lines; kson <- spec.root; desc <- spec.get[String]("desc")} {
      println(s"#=== '${kson}'    $desc")
      Plot println fromSpec(kson, frameWidth = 1.s, dt = 30.hz.inv)
    }
  }
  /** Create a TVS from an expressive specification of a "chain" of functions over time.  The basic function shapes are Constant,
      Ramp, Hold and Zero: {{{C:Constant,R:Ramp,H:Hold,Z:Zero}}}. A Constant uses a Capital letter for a positive value and
      lowercase for a negative one; a Ramp goes from the previous value up (R) or down (r) by the value; a Hold (H or h) extends
      the previous value and a Zero (Z or z) drops to zero.
      Each letter can be immediately followed by a number, eg {{{"C3" == Constant of 3.0}}}. If a number IS NOT explicitly
      specified then 1.0 is assumed. A bare number is read as a Constant of that value.
      <p/>
      The duration of a shape can follow its value: '/' gives the duration of the shape, '@' gives the ABSOLUTE end time of the
      shape and '%' gives the duration of the shape and sets it as the default (initially the frameWidth) of all the following
      shapes.
      <p/>
      A few examples:
      <pre>
         zCz                          pulse (square)
         zRrz                         pulse (triangle)
         Z@3C1/3                      start at 3s a pulse
         Z R1/.25 H H H R-1/.25 H/1   doublet (trapezoid)
         1 0                          start at constant drop to zero
      </pre>
      Runs of equal values are thinned to their first and last points and the overall gain is applied at the end.
  */
  def fromSpec(spec: String, gain: Double = 1.0, frameWidth: Time = 1.s, dt: Time = 30.hz.inv): TVS = {
    var _frameWidth = frameWidth
    // A bare number at the start or after whitespace gets a C in front, so "1 0" becomes " C1 C0"
    // and "-2 5" becomes " C-2 C5".
    val specPrime = ConsPat.replaceAllIn(spec, m => s" C${m group 2}")    // normalize specs to have value immediately after C
    val tvs = SpecPat.findAllMatchIn(specPrime).toSeq.foldLeft(empty) { (tvs, m) =>
// Parse the spec into 3 groups: 1: the kind of shape (C,c,R,r,H,h,Z,z), 2: the value, 3: the duration spec (/10 or @10 or %10)
      val (t0, v0) = tvs.lastOption getOrElse (Time(0) -> 0.0)
      val kind = Option(m group 1) getOrElse "Z"
      val v = Option(m group 2) map (_.toDouble) getOrElse 1.0
      // Note that the % spec also sets the default duration for all the following shapes
      val tw = Option(m group 3) map { tspec =>
        val t = Time((tspec drop 1).toDouble)
        tspec take 1 match {
          case "/" => t
          // An @ time is absolute, so it is turned into a duration from the last point. In
          // "Z@3C1/3", Z ends at 3s and C ends at 6s.
          case "@" => t - t0
          // This sets the default width as a side effect. It relies on the fold visiting shapes in
          // order, so only later shapes pick it up.
          case "%" => _frameWidth = t; t
        }
      } getOrElse _frameWidth
// make the time window - and note that the first one is a special case - we do not add the dt onto the time edges
      val tStart = if (tvs.isEmpty) t0 else t0 + dt
      val tEnd = t0 + tw
// inferring the shape of the desired "thing" by casing on the indicator char, generate the start and/or end of the function
      val ops = kind match {
        case "Z" | "z" => Seq(tStart -> 0.0, tEnd -> 0.0)
        // Ramps and holds add only an end point, so they join linearly from the previous point.
        case "R" => Seq(tEnd -> (v0 + v))
        case "r" => Seq(tEnd -> (v0 - v))
        case "H" | "h" => Seq(tEnd -> v0)
        case "C" => Seq(tStart -> v, tEnd -> v)
        case "c" => Seq(tStart -> -v, tEnd -> -v)
      }
// and then append these onto our accumulating answer
      tvs ++ ops
// Also remove constant colinear operations, taking care that short runs are kept whole but otherwise thinning out
// any "intermediate" points of a run of equal values
    } groupRunsBy {
      _._2
    } flatMap { constants =>
      // A run of two points is kept whole, since both are its ends.
      if (constants.size > 2) Seq(constants.head, constants.last) else constants
    }
    // Gain is applied after thinning, so runs are grouped on the unscaled values.
    tvs map { case (t, v) => (t -> v * gain) }  // and finally apply the overall desired gain
  }
}
