package cc.drx

/** A path on disk, over java.io.File. */
class File(val file: java.io.File) {
  def toJava: java.io.File = file
  def path: String = file.getPath
  def name: String = file.getName
  /** The name without its last extension: report.pdf gives report. */
  def basename: String = name.lastIndexOf('.') match { case i if i > 0 => name.take(i); case _ => name }
  /** The last extension without the dot, case kept, or "". */
  def ext: String = name.lastIndexOf('.') match { case i if i > 0 => name.drop(i + 1); case _ => "" }
  def unixPath: String = path.replace('\\', '/')
  def canon: File = new File(file.getCanonicalFile)
  def parent: Option[File] = Option(file.getParentFile).map(new File(_))
  /** The sibling with the same basename and the given extension: x.pdf gives x.kson, dir gives dir.git. */
  def companion(ext: String): File = File(new java.io.File(file.getParentFile, basename + "." + ext))

  def /(child: String): File = File(new java.io.File(file, child))
  def /(child: File): File = this / child.path
  def /(child: Symbol): File = this / child.name
  def orElse(alt: => File): File = if (exists) this else alt

  def exists: Boolean = file.exists
  def isFile: Boolean = file.isFile
  def isDir: Boolean = file.isDirectory
  def mkdirs: Boolean = file.mkdirs
  def mkParents: Try[File] = Try { parent.foreach(_.file.mkdirs); this }
  def size: Long = file.length
  def modified: java.util.Date = new java.util.Date(file.lastModified)
  def driveSize: Bytes = Bytes(file.getTotalSpace)
  def toURI: java.net.URI = file.toURI

  /** The direct children, sorted by name; Nil for a plain file. */
  def list: List[File] = Option(file.listFiles).map(_.toList.map(new File(_)).sortBy(_.name)).getOrElse(Nil)
  /** Every file below, recursively, never a folder; a plain file gives itself. */
  def walk: Iterator[File] = if (isDir) list.iterator.flatMap(_.walk) else if (isFile) Iterator(this) else Iterator()
  /** The children and, for depth > 0, what lies below them down to depth more levels, folders included. */
  def walk(depth: Int): Iterator[File] = list.iterator.flatMap { f =>
    if (depth > 0 && f.isDir) Iterator(f) ++ f.walk(depth - 1) else Iterator(f)
  }

  /** Reads the raw bytes; the stream is closed at the end whatever keepOpen says, since this owns it. */
  def in: Input = new Input(new java.io.FileInputStream(file)) { override def keepOpen: Input = this }
  /** Writes the raw bytes, replacing the file and making its folder. */
  def out: Output = { mkParents; Output(new java.io.FileOutputStream(file)) }

  /** Calls onChange from a daemon thread each time the file's time stamp or size changes. */
  def watch(onChange: File => Unit): Unit = {
    def stamp = (file.lastModified, file.length)
    val t = new Thread(() => {
      var last = stamp
      while (true) {
        Thread.sleep(100)
        val now = stamp
        if (now != last) { last = now; onChange(this) }
      }
    })
    t.setDaemon(true)
    t.start()
  }

  override def toString: String = path
  override def equals(that: Any): Boolean = that match {
    case f: File => f.file == file
    case _       => false
  }
  override def hashCode: Int = file.hashCode
}

object File {
  def apply(path: String): File = new File(new java.io.File(path))
  def apply(f: java.io.File): File = new File(f)
  def cwd: File = File(System.getProperty("user.dir"))
  def home: File = File(System.getProperty("user.home"))
  def roots: List[File] = java.io.File.listRoots.toList.map(File(_))

  /** A place in a source file, for logging. */
  case class Loc(file: File, line: Int) { override def toString = s"${file.path}:$line" }

  class FileStringContext(sc: StringContext) { def file(args: Any*): File = File(sc.s(args: _*)) }
}

/** A shell-style pattern matched against whole names: * is any run of chars, ? one char. */
class Glob(pattern: String, ignoreCase: Boolean) {
  private val regex = pattern.split("""(?=[*?])|(?<=[*?])""").map {
    case "*" => ".*"
    case "?" => "."
    case s   => java.util.regex.Pattern.quote(s)
  }.mkString(if (ignoreCase) "(?i)" else "", "", "").r
  def matches(name: String): Boolean = regex.matches(name)
}

object Glob {
  def ignoreCase(pattern: String): Glob = new Glob(pattern, ignoreCase = true)

  class GlobStringContext(val sc: StringContext) { def glob(args: Any*): Glob = new Glob(sc.s(args: _*), ignoreCase = false) }
}
