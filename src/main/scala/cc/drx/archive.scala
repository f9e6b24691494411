/**
* These helper functions are for reading and writing archive entries in various formats,
* using the archivers of Apache Commons Compress.
*/
package cc.drx

import java.io.{InputStream, OutputStream, File => JFile}
import java.util.zip.{GZIPInputStream, GZIPOutputStream}
import org.apache.commons.compress.archivers.{ArchiveEntry, ArchiveInputStream, ArchiveOutputStream, ArchiveStreamFactory}
import org.apache.commons.compress.archivers.ar.{ArArchiveEntry, ArArchiveInputStream, ArArchiveOutputStream}
import org.apache.commons.compress.archivers.arj.ArjArchiveInputStream
import org.apache.commons.compress.archivers.cpio.{CpioArchiveEntry, CpioArchiveInputStream, CpioArchiveOutputStream}
import org.apache.commons.compress.archivers.dump.DumpArchiveInputStream
import org.apache.commons.compress.archivers.jar.{JarArchiveEntry, JarArchiveInputStream, JarArchiveOutputStream}
import org.apache.commons.compress.archivers.sevenz.{SevenZArchiveEntry, SevenZFile, SevenZMethod, SevenZOutputFile}
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveInputStream, TarArchiveOutputStream}
import org.apache.commons.compress.archivers.zip.{ZipArchiveEntry, ZipArchiveInputStream, ZipArchiveOutputStream}
import org.apache.commons.compress.compressors.bzip2.{BZip2CompressorInputStream, BZip2CompressorOutputStream}
import org.apache.commons.compress.compressors.lz4.{BlockLZ4CompressorInputStream, BlockLZ4CompressorOutputStream}
import scala.util.{Failure, Success}

/**
 * Reads and writes archives through Apache Commons Compress, turning each archive entry into a
 * PathEntry and each PathEntry back into an archive entry. Each ArchiveGenerator object picks the
 * stream classes for one format; the compressed tar formats put a compressor stream beneath a tar
 * stream. An ArchiveLib picks among the generators by asking each whether it can read or write a
 * given file. ArchiveReader iterates one archive's entries and can extract them or walk into
 * archives nested inside, while ArchiveWriter copies PathEntries into an ArchiveOutputStream and
 * closes it afterwards. The walk functions go down directories and nested archives, printing
 * warnings for archives that fail, and the Archive case class wraps a single file with all of
 * this, falling back to ZIP when no format claims it.
 */
object Archive {

  /**
   * A modification date that throws while being read is replaced by the current time; a directory
   * entry carries no input, and a file entry's input is the shared archive stream.
   */
  private def mkEntryFromStream(entry: ArchiveEntry, input: Input): PathEntry = {
    val modDate = Try(Date(entry.getLastModifiedDate)).getOrElse(Date.now).date
    if (entry.isDirectory) DirEntry(File(entry.getName), modDate)
    else FileEntry(File(entry.getName), input, entry.getSize, modDate)
  }

  /**
   * hasNext itself moves the stream to the next entry and stores it, so each next() returns the
   * entry found by the last hasNext and must follow exactly one hasNext call, as the for loop and
   * collect below do.
   */
  class ArchiveReader(ais: ArchiveInputStream) extends Iterator[PathEntry] {
    /**
     * Cleared by close, so repeated hasNext calls at the end close the stream only once.
     */
    private var opened: Boolean = true
    /**
     * While true, reaching the last entry closes the stream; walk turns it off with keepOpen for
     * archives nested inside another one.
     */
    private var autoClose: Boolean = true
    private var entry: ArchiveEntry = null
    def keepOpen: ArchiveReader = {
      autoClose = false
      this
    }
    def hasNext = {
      entry = ais.getNextEntry
      entry match {
        case null => { if (opened && autoClose) close; false }
        case _    => true
      }
    }
    /**
     * The entry's bytes are read from the archive stream itself, so they must be consumed before
     * the next hasNext moves the stream on.
     */
    def next(): PathEntry = mkEntryFromStream(entry, Input(ais).keepOpen)
    def close: Unit = {
      opened = false
      ais.close()
    }
    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test, and
     * Path.startsWith compares whole name elements, so /out2/x does not count as lying within
     * /out.
     */
    private def isWithin(base: File, target: File): Boolean = {
      val basePath = base.file.getCanonicalFile.toPath
      target.file.getCanonicalFile.toPath.startsWith(basePath)
    }
    /** Extract the archive's entries.
     * @param outputDir the optional path to an output directory to store the extracted archive under. Defaults to ".".
     * @param streamGenerator the stream generator to use to write all files. Defaults to a plain java stream.
     */
    def extract(outputDir: File = File("."), streamGenerator: StreamGenerator = StreamGenerator.Normal): Unit = {
      // Iterating this reader reaches the end of the entries, which closes the stream unless
      // keepOpen was called.
      for(entry <- this) {
        entry match {
          case e: FileEntry => {
                                // Only the first extension of the generator is appended: with
                                // "gz", the entry a/b.txt under out is written to out/a/b.txt.gz,
                                // compressed by that generator.
                                val ext = streamGenerator.exts.headOption
                                val f = if (ext.isDefined) {
                                          File(outputDir.path + "/" + e.file.path + "." + ext.get)
                                        }
                                        else {
                                          outputDir / e.file
                                        }
                                // An entry named ../../x canonicalises to a path outside outputDir
                                // and is reported on stderr instead of being written.
                                if (isWithin(outputDir, f)) {
                                  println("Extracting to " + f)
                                  e.in.keepOpen copyTo (f.out as streamGenerator)
                                }
                                else Console.err.println(s"Warning: Archive.extract skipping ${e.file} because it lies outside $outputDir")
                              }
          case e: DirEntry => {
                                // Directory entries get the same containment test; mkdirs also
                                // creates any missing parent folders.
                                if (isWithin(outputDir, outputDir / e.file)) (outputDir / e.file).mkdirs
                                else Console.err.println(s"Warning: Archive.extract skipping ${e.file} because it lies outside $outputDir")
                              }
        }
      }
    }
    def paths: Iterator[PathEntry] = this
    def files = this.collect{ case entry: FileEntry => entry }
    /**
     * Each file inside this archive is offered to lib as a possible nested archive; DeepFileEntry
     * pairs it with its enclosing entry, and keepOpen leaves the outer stream open for the entries
     * after an inner archive.
     */
    def walk(parent: FileEntry)(implicit lib: ArchiveLib): Iterator[FileEntry] = files flatMap {
      f: FileEntry => tryWalk(Try(lib.reader(f).map(_.keepOpen)), DeepFileEntry(parent, f))
    }
  }

  class ArchiveWriter(val aos: ArchiveOutputStream, ag: ArchiveGenerator) {
    /**
     * close runs once writeFunc returns or throws.
     */
    def write(writeFunc: ArchiveWriter => Unit): Unit = try writeFunc(this) finally close
    /**
     * Adds every entry in order, then closes the stream, even if an add throws.
     */
    def write(entries: Iterable[PathEntry]): Unit = write(_ ++= entries)
    final def +=(entry: PathEntry): Unit = add(entry)
    final def ++=(entries: Iterable[PathEntry]): Unit = entries.foreach(add)
    /**
     * Each entry follows the order the Commons Compress streams need: header, content,
     * closeArchiveEntry; a directory writes only its header.
     */
    final def add(entry: PathEntry): Unit = {
      aos.putArchiveEntry(ag.entry(entry))
      entry match { case f: FileEntry => f.in.keepOpen copyTo Output(aos).keepOpen; case _ => }
      aos.closeArchiveEntry()
    }
    /**
     * close finishes the archive and also closes the underlying stream.
     */
    def close: Unit = aos.close()
    /**
     * finish completes the archive but leaves the underlying stream open.
     */
    def finish: Unit = aos.finish()
  }

  /** Reads and writes one archive format and makes the archive entries for it.
  */
  trait ArchiveGenerator extends IOGenerator[ArchiveReader, ArchiveWriter] {
    /**
     * Builds the header that goes ahead of an entry's content in this format.
     */
    def entry(e: PathEntry): ArchiveEntry
    /** The entry name; tar, zip and jar entries mark a folder by its trailing slash. */
    def name(e: PathEntry): String = e match { case _: DirEntry => e.file.path + "/"; case _ => e.file.path }

    /**
     * A nested entry is judged through its File, the same as a file on disk.
     */
    def canRead(f: FileEntry): Boolean = canRead(f.file)

    /**
     * Opens the file's input and hands it to the format's stream-based apply; the FileEntry
     * overload reads a nested entry's content directly.
     */
    def reader(f: File): ArchiveReader = apply(f.in.is)

    def reader(f: FileEntry): ArchiveReader = apply(f.in)

    def writer(f: File): ArchiveWriter = apply(f.out.os)
  }

  // Pure java archives
  case object TBZ2 extends ArchiveGenerator {
    val exts = List("tbz2", "tar.bz2")
    /**
     * The compressor stream sits beneath the tar stream: bytes are decompressed first and then
     * parsed as tar, and on writing, tar output is compressed on its way out.
     */
    def apply(jis: InputStream) = new ArchiveReader(new TarArchiveInputStream(new BZip2CompressorInputStream(jis)))
    def apply(jos: OutputStream) = new ArchiveWriter(new TarArchiveOutputStream(new BZip2CompressorOutputStream(jos)), this)
    /**
     * A tar header holds the entry size, so it is set before the content is copied.
     */
    def entry(e: PathEntry): ArchiveEntry = { val t = new TarArchiveEntry(name(e)); t.setSize(e.size); t }
  }
  case object TLZ4 extends ArchiveGenerator {
    val exts = List("tlz4", "tar.lz4")
    def apply(jis: InputStream) = new ArchiveReader(new TarArchiveInputStream(new BlockLZ4CompressorInputStream(jis)))
    def apply(jos: OutputStream) = new ArchiveWriter(new TarArchiveOutputStream(new BlockLZ4CompressorOutputStream(jos)), this)
    def entry(e: PathEntry): ArchiveEntry = { val t = new TarArchiveEntry(name(e)); t.setSize(e.size); t }
  }
  case object TGZ  extends ArchiveGenerator {
    val exts = List("tgz",  "tar.gz")
    def apply(jis: InputStream) = new ArchiveReader(new TarArchiveInputStream(new GZIPInputStream(jis)))
    def apply(jos: OutputStream) = new ArchiveWriter(new TarArchiveOutputStream(new GZIPOutputStream(jos)), this)
    def entry(e: PathEntry): ArchiveEntry = { val t = new TarArchiveEntry(name(e)); t.setSize(e.size); t }
  }
  case object TAR  extends ArchiveGenerator {
    val exts = List("tar")
    def apply(jis: InputStream) = new ArchiveReader(new TarArchiveInputStream(jis))
    def apply(jos: OutputStream) = new ArchiveWriter(new TarArchiveOutputStream(jos), this)
    def entry(e: PathEntry): ArchiveEntry = { val t = new TarArchiveEntry(name(e)); t.setSize(e.size); t }
  }
  case object ZIP  extends ArchiveGenerator {
    val exts = List("zip")
    def apply(jis: InputStream) = new ArchiveReader(new ZipArchiveInputStream(jis))
    def apply(jos: OutputStream) = new ArchiveWriter(new ZipArchiveOutputStream(jos), this)
    /**
     * No size is set here; the zip stream records the size after the data.
     */
    def entry(e: PathEntry): ArchiveEntry = new ZipArchiveEntry(name(e))
  }
  case object JAR  extends ArchiveGenerator {
    val exts = List("jar")
    def apply(jis: InputStream) = new ArchiveReader(new JarArchiveInputStream(jis))
    def apply(jos: OutputStream) = new ArchiveWriter(new JarArchiveOutputStream(jos), this)
    def entry(e: PathEntry): ArchiveEntry = new JarArchiveEntry(name(e))
  }
  case object AR   extends ArchiveGenerator {
    val exts = List("ar")
    def apply(jis: InputStream) = new ArchiveReader(new ArArchiveInputStream(jis))
    def apply(jos: OutputStream) = new ArchiveWriter(new ArArchiveOutputStream(jos), this)
    /**
     * The size goes into the ar header at construction; the raw path is used, so directories get
     * no trailing slash.
     */
    def entry(e: PathEntry): ArchiveEntry = new ArArchiveEntry(e.file.path, e.size)
  }
  case object ARJ   extends ArchiveGenerator {
    val exts = List("arj")
    def apply(jis: InputStream) = new ArchiveReader(new ArjArchiveInputStream(jis))
    /**
     * Reported as not writable; only reading is supported, as for DUMP.
     */
    override def canWrite: Boolean = false
    def apply(jos: OutputStream) = ???
    def entry(e: PathEntry): ArchiveEntry = ???
  }
  case object CPIO extends ArchiveGenerator {
    val exts = List("cpio")
    def apply(jis: InputStream) = new ArchiveReader(new CpioArchiveInputStream(jis))
    override def canWrite: Boolean = false
    def apply(jos: OutputStream) = new ArchiveWriter(new CpioArchiveOutputStream(jos), this)
    /**
     * The cpio entry is built from the path alone, with no size or directory mark.
     */
    def entry(e: PathEntry): ArchiveEntry = new CpioArchiveEntry(e.file.path)
  }
  case object DUMP extends ArchiveGenerator {
    val exts = List("dump")
    def apply(jis: InputStream) = new ArchiveReader(new DumpArchiveInputStream(jis))
    override def canWrite: Boolean = false
    def apply(jos: OutputStream) = ???
    def entry(e: PathEntry): ArchiveEntry = ???
  }

  // 7z only works with FileInputStream and File, so we have to cheat a little
  case object SEVENZ extends ArchiveGenerator {
    val exts = List("7z")
    /**
     * 7z is only readable from an existing regular file, because SevenZFile opens a file rather
     * than a stream.
     */
    override def canRead(f: File) = canGenerate(f) && f.isFile
    /**
     * Adapts SevenZFile to ArchiveInputStream so ArchiveReader can iterate it; reads return the
     * current entry's bytes.
     */
    class SevenZArchiveInputStream(f: File) extends ArchiveInputStream {
      private val zf = new SevenZFile(f.file)
      override def close(): Unit = zf.close()
      def getNextEntry(): SevenZArchiveEntry = zf.getNextEntry
      override def read(b: Array[Byte], off: Int, len: Int): Int = zf.read(b, off, len)
    }
    /**
     * Adapts SevenZOutputFile the same way so ArchiveWriter can add entries to it.
     */
    class SevenZArchiveOutputStream(f: File) extends ArchiveOutputStream {
      private val zf = new SevenZOutputFile(f.file)
      override def close(): Unit = zf.close()
      def putArchiveEntry(e: ArchiveEntry): Unit = zf.putArchiveEntry(e)
      def closeArchiveEntry(): Unit = zf.closeArchiveEntry()
      def createArchiveEntry(jf: JFile, name: String): SevenZArchiveEntry = zf.createArchiveEntry(jf, name)
      def finish(): Unit = zf.finish()
      override def write(b: Array[Byte], off: Int, len: Int): Unit = zf.write(b, off, len)
      def setContentCompression(m: SevenZMethod):Unit = zf.setContentCompression(m)
    }
    /**
     * These file-based overrides take the place of the stream-based apply methods whenever a File
     * is given.
     */
    override def reader(f: File) = new ArchiveReader(new SevenZArchiveInputStream(f))
    override def writer(f: File) = new ArchiveWriter(new SevenZArchiveOutputStream(f), this)
    def apply(is: InputStream) =
      new ArchiveReader(new ArchiveStreamFactory().createArchiveInputStream("7z", is))
    def apply(os: OutputStream) =
      new ArchiveWriter(new ArchiveStreamFactory().createArchiveOutputStream("7z", os), this)
    /**
     * The name has no trailing slash here, so the directory flag is set from the entry type.
     */
    def entry(e: PathEntry): ArchiveEntry = {
      val t = new SevenZArchiveEntry
      t.setName(e.file.path)
      t.setDirectory(e.isInstanceOf[DirEntry])
      t.setSize(e.size)
      t
    }
  }

  /** The set of archive formats to pick a reader or writer from, by file. */
  trait ArchiveLib {
    /**
     * A Set has no set order, so when two formats claim the same file, which one find returns is
     * not specified.
     */
    val libs: Set[ArchiveGenerator]
    def reader(f: FileEntry): Option[ArchiveReader] = libs.find(_.canRead(f)).map(_.reader(f))
    def reader(f: File): Option[ArchiveReader] = libs.find(_.canRead(f)).map(_.reader(f))
    def writer(f: File): Option[ArchiveWriter] = libs.find(_.canWrite(f)).map(_.writer(f))
  }

  object ArchiveLib {
    /**
     * Implicit, so walk, ArchiveReader.walk and Archive use it when no other ArchiveLib is in
     * scope.
     */
    implicit object DefaultArchiveLib extends ArchiveLib {
      val libs: Set[ArchiveGenerator] = Set(TBZ2, TLZ4, TGZ, TAR, ZIP, JAR, AR, ARJ, CPIO, DUMP, SEVENZ)
    }
  }

  /**
   * Success(None) means no format claimed the file, so it is yielded as a plain file. A failure to
   * open still yields the file, but a failure while walking yields no more entries of it. fe is by-name,
   * so the entry is only built on the paths that use it.
   */
  protected def tryWalk(reader: Try[Option[ArchiveReader]], fe: => FileEntry): Iterator[FileEntry] = reader match {
    case Success(Some(r)) => Try(r.walk(fe)) match {
      // A read error while the entries are walked ends this file's walk, as one on opening does.
      case Success(it) => new Iterator[FileEntry] {
        // Latched after the first read error, so the broken walk is never asked again.
        private var failed = false
        def hasNext = !failed && (Try(it.hasNext) match {
          case Success(more) => more
          case Failure(e) => Console.err.println(s"Warning: Archive.walk skipping the rest of $fe during walk because: $e"); failed = true; false
        })
        def next() = it.next()
      }
      case Failure(e) => Console.err.println(s"Warning: Archive.walk skipping $fe during walk because: $e"); Iterator()
    }
    // No format claimed the file, so it is yielded as an ordinary file.
    case Success(None) => Iterator(fe)
    case Failure(e) => Console.err.println(s"Warning: Archive.walk skipping $fe during open because: $e"); Iterator(fe)
  }

  def walk(startingFile: File)(implicit lib: ArchiveLib): Iterator[FileEntry] = {
    if (!startingFile.isDir && ! startingFile.isFile) Console.err.println(s"Warning: in Archive.walk start file does not exist: $startingFile")
    // Directories recurse through walk; every other file is tried as an archive, yielding its
    // nested files or the file itself.
    startingFile.walk flatMap { (f: File) =>
      if (f.isDir) walk(f)
      else tryWalk(Try(lib.reader(f)), FileEntry(f))
    }
  }

  def walkWithProgress(startingFile: File)(implicit lib: ArchiveLib): Iterator[(Ratio, FileEntry)] = {
    // the first pass only counts the files, the second reports each file against that count
    var total = 0
    val counting: Iterator[(Ratio, FileEntry)] = walk(startingFile)
      .zipWithIndex
      .map {case (f, i) => 
        total += 1
        (Ratio(0, i), f)
      }
    val listing: Iterator[(Ratio, FileEntry)] = walk(startingFile)
      .zipWithIndex
      .map {case (f, i) =>
        (Ratio(i + 1, total), f)
      }
    // Iterators are lazy, so listing's map runs only after counting is used up and total is final.
    // Three files give (0/0, 0/1, 0/2) and then (1/3, 2/3, 3/3); the tree is walked twice.
    counting ++ listing
  }

}

import Archive._
case class Archive(f: File)(implicit lib: ArchiveLib) {
  /**
   * A def, so every use opens a fresh reader on f; a file no format claims is read as ZIP.
   */
  private def in  = lib.reader(f).getOrElse(ZIP(f.in.is))
  private def out = lib.writer(f).getOrElse(ZIP(f.out.os))
  /**
   * The writer is closed once writeFunc returns or throws.
   */
  def write(writeFunc: Archive.ArchiveWriter => Unit): Unit = out.write(writeFunc)
  def walk: Iterator[FileEntry] = Archive.walk(f)(lib)
  def walkWithProgress: Iterator[(Ratio, FileEntry)] = Archive.walkWithProgress(f)(lib)
  /**
   * Each call opens its own reader, which closes itself once its entries are used up.
   */
  def list: Iterator[PathEntry] = in.paths
  def files: Iterator[FileEntry] = in.files
}
