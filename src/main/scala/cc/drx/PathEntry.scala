package cc.drx

/** A file or folder on disk or inside an archive. */
sealed trait PathEntry {
  def file: File
  def size: Long
  def date: java.util.Date
}

case class DirEntry(file: File, date: java.util.Date) extends PathEntry {
  def size: Long = 0
}

/** A file whose bytes are opened on first use of in. */
class FileEntry(val file: File, in0: => Input, val size: Long, val date: java.util.Date) extends PathEntry {
  lazy val in: Input = in0
  override def toString: String = s"FileEntry($file)"
}

object FileEntry {
  def apply(file: File, in: => Input, size: Long, date: java.util.Date): FileEntry = new FileEntry(file, in, size, date)
  def apply(f: File): FileEntry = new FileEntry(f, f.in, f.size, f.modified)
}

/** An entry of an archive that is itself an entry of parent: outer.zip/inner.tgz/x.txt. */
class DeepFileEntry(val parent: FileEntry, entry: FileEntry)
  extends FileEntry(File(parent.file.path + "/" + entry.file.path), entry.in, entry.size, entry.date)

object DeepFileEntry {
  def apply(parent: FileEntry, entry: FileEntry): DeepFileEntry = new DeepFileEntry(parent, entry)
}
