package cc.drx

final class DrxString(val s: String) extends AnyVal {
  /** Padded with pad, or cut, to width chars; Right pads on the left, as for zero padding, and never cuts. */
  def fit(width: Int, align: Style.AlignHorizontal = Style.Left, pad: String = " "): String = {
    val fill = pad * ((width - s.length) max 0)
    align match {
      case Style.Right => fill + s
      case _           => (s + fill).take(width)
    }
  }
  /** The number this text spells in the given radix, e.g. "ff".base(16) is 255. */
  def base(radix: Int): Long = java.lang.Long.parseLong(s, radix)
  /** Appends o when it is defined. */
  def +++(o: Option[String]): String = o.fold(s)(s + _)
  /** Surrounded by open, or by a bracket and its match: "(s)". */
  def wrap(open: String): String = open + s + DrxString.closing.getOrElse(open, open)
  /** Within an edit distance of two, ignoring case. */
  def soundsLike(that: String): Boolean = Alg.levenshtein(s.toLowerCase, that.toLowerCase, maxDistance = 3) < 3
  def ansi(fg: Color): String = fg.ansi(s)
  def quote: String = "\"" + s + "\""
  def unQuote: String = if (s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) s.drop(1).dropRight(1) else s
  /** At most n chars, the last one an ellipsis when cut. */
  def truncate(n: Int): String = if (s.length <= n) s else s.take(n - 1) + "…"
  def pluck[B](p: Pluck[String, B]): Option[B] = p.pluck(s)
  def pluckAll[B](p: Pluck[String, B]): Iterator[B] = p.pluckAll(s)
  /** Every occurrence of each of xs removed. */
  def strip(xs: Iterable[String]): String = xs.foldLeft(s)(_.replace(_, ""))
  def strip(xs: Array[String]): String = strip(xs.toSeq)
}

object DrxString {
  private val closing = Map("(" -> ")", "[" -> "]", "{" -> "}", "<" -> ">")
}

final class DrxBoolean(val b: Boolean) extends AnyVal {
  def getOrElse[A](ifTrue: => A, ifFalse: => A): A = if (b) ifTrue else ifFalse
}

final class DrxRegex(val r: scala.util.matching.Regex) extends AnyVal {
  def ignoreCase: scala.util.matching.Regex = ("(?i)" + r.regex).r
  def matchesFully(s: String): Boolean = r.matches(s)
  def existsMatch(s: String): Boolean = r.findFirstIn(s).isDefined
}

// Wrappers that predef names and no code calls yet: the standard collection and AWT members
// serve every call.
final class DrxArray[A](val v: Array[A]) extends AnyVal
final class DrxArrayByte(val v: Array[Byte]) extends AnyVal
final class DrxArrayArrayByte(val v: Array[Array[Byte]]) extends AnyVal
final class DrxTraversableArrayByte(val v: Iterable[Array[Byte]]) extends AnyVal
final class DrxArrayInt(val v: Array[Int]) extends AnyVal
final class DrxArrayLong(val v: Array[Long]) extends AnyVal
final class DrxArrayDouble(val v: Array[Double]) extends AnyVal
final class DrxIndexedSeq[A](val v: IndexedSeq[A]) extends AnyVal
final class DrxSeq[A](val v: Seq[A]) extends AnyVal
final class DrxList[A](val v: List[A]) extends AnyVal
final class DrxMap[A, B](val v: Map[A, B]) extends AnyVal
final class DrxSet[A](val v: Set[A]) extends AnyVal
final class DrxBitSet(val v: scala.collection.immutable.BitSet) extends AnyVal
final class DrxFrame(val v: java.awt.Frame) extends AnyVal
