package cc.drx

import java.io.{BufferedReader, InputStream, InputStreamReader, OutputStream, OutputStreamWriter, PrintWriter}
import java.nio.charset.StandardCharsets.UTF_8

/** A byte source; it is closed once read to the end unless keepOpen was asked for. */
class Input(val is: InputStream) {
  private var open = false
  /** For streams shared with later readers, such as an archive's entries. */
  def keepOpen: Input = { open = true; this }
  private def done(): Unit = if (!open) is.close()

  /** Copies every byte to out, then closes each side that is not kept open. */
  def copyTo(out: Output): Unit = {
    is.transferTo(out.os)
    done()
    out.done()
  }
  /** UTF-8 lines. */
  def lines(): Iterator[String] = {
    val r = new BufferedReader(new InputStreamReader(is, UTF_8))
    Iterator.continually(r.readLine()).takeWhile { line => if (line == null) done(); line != null }
  }
  def toByteArray: Array[Byte] = { val bytes = is.readAllBytes(); done(); bytes }

  private lazy val reader = new BufferedReader(new InputStreamReader(is, UTF_8))
  /** The next line typed; the end of input is an EOFException. */
  def promptLine: String = Option(reader.readLine()).getOrElse(throw new java.io.EOFException("end of input"))
}

object Input {
  def apply(is: InputStream): Input = new Input(is)
  lazy val std: Input = Input(System.in)
  /** The class-path resource at f's path. */
  def resource(f: File): Option[Input] = Option(getClass.getClassLoader.getResourceAsStream(f.unixPath)).map(Input(_))
}

/** A byte sink; it is closed once written unless keepOpen was asked for. */
class Output(val os: OutputStream) {
  private var open = false
  def keepOpen: Output = { open = true; this }
  private[drx] def done(): Unit = if (open) os.flush() else os.close()

  /** Writes through the encoder of sg, e.g. `file.out as Compress.GZ`. */
  def as(sg: StreamGenerator): Output = sg(os)
  def print(text: String): Unit = { os.write(text.getBytes(UTF_8)); done() }
  def print(f: PrintWriter => Unit): Unit = {
    val w = new PrintWriter(new OutputStreamWriter(os, UTF_8))
    f(w)
    w.flush()
    done()
  }
}

object Output {
  def apply(os: OutputStream): Output = new Output(os)
  def nullOutput: Output = Output(OutputStream.nullOutputStream)
}

/** Reads and writes one stream format, chosen for a file by its extensions. */
trait IOGenerator[R, W] {
  def exts: List[String]
  def apply(is: InputStream): R
  def apply(os: OutputStream): W
  def apply(in: Input): R = apply(in.is)
  def canRead: Boolean = true
  def canWrite: Boolean = true
  def canGenerate(f: File): Boolean = { val name = f.name.toLowerCase; exts.exists(e => name.endsWith("." + e)) }
  def canRead(f: File): Boolean = canRead && canGenerate(f)
  def canWrite(f: File): Boolean = canWrite && canGenerate(f)
}

trait StreamGenerator extends IOGenerator[Input, Output]

object StreamGenerator {
  /** Plain bytes, with no extension of its own. */
  case object Normal extends StreamGenerator {
    val exts = Nil
    def apply(is: InputStream) = Input(is)
    def apply(os: OutputStream) = Output(os)
  }
  case object GZ extends StreamGenerator {
    val exts = List("gz", "gzip")
    def apply(is: InputStream) = Input(new java.util.zip.GZIPInputStream(is))
    def apply(os: OutputStream) = Output(new java.util.zip.GZIPOutputStream(os))
  }
}
