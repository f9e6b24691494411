package cc.drx

/** A version string, ordered part by part, numerically where both parts are numbers: 1.10 > 1.9. */
case class Version(str: String) extends Ordered[Version] {
  private lazy val parts: List[String] = str.split("""[.\-_+]""").toList.filter(_.nonEmpty)
  private def isNum(p: String) = p.nonEmpty && p.forall(_.isDigit)

  def compare(that: Version): Int =
    parts.zipAll(that.parts, "", "").iterator.map {
      case (a, b) if isNum(a) && isNum(b) => BigInt(a) compare BigInt(b)
      case (a, "") if Version.PreRelease.matches(a) => -1
      case ("", b) if Version.PreRelease.matches(b) => 1
      case (a, b)                         => a compare b
    }.find(_ != 0).getOrElse(0)

  /** The first depth parts agree, where an x in that matches any part: 1.8.0_292 is similar to 1.8. */
  def similar(that: String, depth: Int = 2): Boolean = {
    val those = Version(that).parts.take(depth)
    those.size == depth && parts.size >= depth &&
      parts.zip(those).forall { case (a, b) => b.equalsIgnoreCase("x") || a == b }
  }

  /** No snapshot, release-candidate, milestone, alpha or beta qualifier. */
  def isFinal: Boolean = !parts.exists(p => Version.PreRelease.matches(p))

  override def toString: String = str
}

object Version {
  private val PreRelease = """(?i)(snapshot|rc\d*|m\d+|alpha\d*|beta\d*)""".r

  /** The shortest prefix of now's krypton string that sorts after last. */
  def kryptonNext(last: String, now: Date): Version = {
    val k = now.krypton.krypton
    Version((1 to k.length).map(k.take).find(_ > last).getOrElse(k))
  }
}
