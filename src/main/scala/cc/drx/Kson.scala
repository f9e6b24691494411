package cc.drx

/**
 * One line of Kson text: an optional root, then key:value pairs. Lines nest by indentation, and
 * scope holds the enclosing lines, nearest first.
 */
class KsonLine(val indent: Int, val root: Option[String], pairs: List[(String, String)], val scope: List[KsonLine]) extends StringMap {
  def roots: List[String] = root.toList
  /** This line's root, then those of the enclosing lines. */
  def pathList: List[String] = root.toList ++ scope.flatMap(_.root)
  def path: String = pathList.reverse.mkString("/")
  def getString(key: String): Option[String] = pairs.reverse.collectFirst { case (`key`, v) => v }
  def keys: List[String] = pairs.map(_._1).distinct
  /** From this line, else from the nearest enclosing line that has it. */
  def getStringInherited(key: String): Option[String] = (this :: scope).iterator.flatMap(_.getString(key)).nextOption()
  override def toString: String = " " * indent + (root.toList ++ pairs.map(Format.kv)).mkString(" ")
}

/**
 * Kson, a line-oriented key:value text. As a StringMap it is keyed by the dotted path of the
 * enclosing roots, the line's root and the key: `kson / "scala/tools" / "sbt" get "org"` reads
 * scala.tools.sbt.org. A later line with the same path wins.
 */
class Kson(val lines: List[KsonLine]) extends StringMap {
  private lazy val map: Map[String, String] =
    lines.flatMap(line => line.keys.map(k => mkPath(line.pathList.reverse :+ k: _*) -> line.getString(k).get)).toMap
  def getString(key: String): Option[String] = map.get(mkPath(key))
  lazy val keys: List[String] = map.keys.toList.sorted
  /** Slashes become dots and empty segments drop out, so a key at the top needs no scope. */
  override def mkPath(keys: String*): String = keys.flatMap(_.split("[/.]")).filter(_.nonEmpty).mkString(".")
  def ++(that: Kson): Kson = new Kson(lines ++ that.lines)
  override def toString: String = lines.mkString("\n")
}

object Kson {
  private val KeyPat = """(?:^|(?<=\s))([A-Za-z_][\w.\-]*):""".r

  def apply(text: String): Kson = {
    val parsed = text.linesIterator.filter(_.trim.nonEmpty).foldLeft(List.empty[KsonLine]) { (done, text) =>
      val indent = text.prefixLength(_.isWhitespace)
      val keys = KeyPat.findAllMatchIn(text).toList
      val root = text.take(keys.headOption.fold(text.length)(_.start)).trim
      val pairs = keys.zip(keys.drop(1).map(_.start) :+ text.length).map { case (k, end) => k.group(1) -> text.substring(k.end, end).trim }
      // the enclosing lines are the nearest earlier lines of ever smaller indent
      val scope = done.headOption.toList.flatMap(prev => prev :: prev.scope).filter(_.indent < indent)
      new KsonLine(indent, Some(root).filter(_.nonEmpty), pairs, scope) :: done
    }
    new Kson(parsed.reverse)
  }
  def apply(file: java.io.File): Kson = Kson(File(file).in)
  def apply(files: Seq[File]): Kson = files.map(f => Kson(f.file)).foldLeft(empty)(_ ++ _)
  def apply(in: Input): Kson = Kson(in.lines().mkString("\n"))
  val empty: Kson = new Kson(Nil)
}
