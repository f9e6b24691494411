/*
 * Maps files to compression stream wrappers. Each case object pairs a list of file extensions with
 * constructors that wrap a raw java.io InputStream or OutputStream in a Commons Compress or
 * lz4-java codec, returning the project's Input and Output types. Compress(file) searches an
 * implicit set of these generators, by default the one declared here, and returns the first whose
 * canGenerate accepts the file. Formats without an output codec print a message, hand back the
 * unwrapped stream and override canWrite to false, so code that writes should check canWrite
 * first.
 */
package cc.drx

/**
  * Database of stream composers
  *
  */

import java.io.{InputStream,OutputStream}

// Commons Compress

import org.apache.commons.compress.compressors.brotli.BrotliCompressorInputStream
import org.apache.commons.compress.compressors.bzip2.{BZip2CompressorInputStream,BZip2CompressorOutputStream}
import org.apache.commons.compress.compressors.deflate.{DeflateCompressorInputStream,DeflateCompressorOutputStream}
import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream
import org.apache.commons.compress.compressors.lz4.{FramedLZ4CompressorInputStream,FramedLZ4CompressorOutputStream}
import org.apache.commons.compress.compressors.lzma.{LZMACompressorInputStream,LZMACompressorOutputStream}
import org.apache.commons.compress.compressors.pack200.{Pack200CompressorInputStream,Pack200CompressorOutputStream}
import org.apache.commons.compress.compressors.snappy.{FramedSnappyCompressorInputStream,FramedSnappyCompressorOutputStream}
import org.apache.commons.compress.compressors.xz.{XZCompressorInputStream,XZCompressorOutputStream}
import org.apache.commons.compress.compressors.z.ZCompressorInputStream
import org.apache.commons.compress.compressors.zstandard.{ZstdCompressorInputStream,ZstdCompressorOutputStream}

// lz4-java

import net.jpountz.lz4.{LZ4BlockInputStream,LZ4BlockOutputStream}

/**
 * DEFLATE64, ZST, LZ4Apache and LZ4Framed are declared below but left out of the default library,
 * so Compress(file) only finds them when the caller passes a set that contains them.
 */
object Compress {

  /**
    * The default Stream Generator Library contains the
    * commonly used compression formats
    *
    */

  implicit val defaultStreamGeneratorLibrary: Set[StreamGenerator] = Set(
    StreamGenerator.Normal,
    StreamGenerator.GZ,
    LZ4,
    BZ2,
    DEFLATE,
    LZMA,
    PACK200,
    SNAPPY,
    XZ,
    Z,
    BROTLI
  )

  /**
    * Return a stream generator for the given file
    * 
    * @param file   The file to inspect
    * @param sgl    The stream generator library to check against
    * @return a StreamGenerator for the file, if supported, None otherwise
    *
    */

  def apply(file: File)(implicit sgl: Set[StreamGenerator] = defaultStreamGeneratorLibrary): Option[StreamGenerator] = {
    // The default set holds eleven entries, so Scala stores it as a hash set whose iteration order
    // is not the listing order. If two generators accept the same file, which one wins is not
    // fixed by the order written above. An empty set yields None.
    sgl.find { _.canGenerate(file) }
  } 

  // Aliases for the generators defined in StreamGenerator
  val GZ = StreamGenerator.GZ
  val Normal = StreamGenerator.Normal

  case object BROTLI extends StreamGenerator { 
    val exts = List("br", "brotli")
    def apply(jis: InputStream) = Input(new BrotliCompressorInputStream(jis))
    def apply(jos: OutputStream) = {
      // No Brotli encoder is used here. The message goes to standard output and the stream comes
      // back without a compressor, so bytes written through it are stored uncompressed.
      println("Error: Brotli output streams are not supported")
      Output(jos)
    }
    override def canWrite = false
  }

  case object BZ2 extends StreamGenerator { 
    val exts = List("bz2")
    def apply(jis: InputStream) = Input(new BZip2CompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new BZip2CompressorOutputStream(jos))
  }

  case object DEFLATE extends StreamGenerator { 
    val exts = List("deflate")
    def apply(jis: InputStream) = Input(new DeflateCompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new DeflateCompressorOutputStream(jos))
  }

  case object DEFLATE64 extends StreamGenerator { 
    val exts = List("deflate64")
    def apply(jis: InputStream) = Input(new Deflate64CompressorInputStream(jis))
    def apply(jos: OutputStream) = {
      // This is the same fallback as BROTLI: a message is printed and the stream is returned with
      // no compressor in front of it.
      println("Error: delfate64 output streams are not supported")
      Output(jos)
    }
    override def canWrite = false
  }

  case object ZST extends StreamGenerator {
    val exts = List("zst", "zstd")
    def apply(jis: InputStream) = Input(new ZstdCompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new ZstdCompressorOutputStream(jos))
  }

  // LZ4 default to lz4-java
  
  case object LZ4 extends StreamGenerator {
    val exts = List("lz4", "lz4-raw")
    /**
     * This uses lz4-java's block format, which differs from the LZ4 frame format of the Apache
     * classes in LZ4Apache and LZ4Framed. Files written through this generator need this generator
     * to read them back.
     */
    def apply(jis: InputStream) = Input(new LZ4BlockInputStream(jis))
    def apply(jos: OutputStream) = Output(new LZ4BlockOutputStream(jos))
  }

  // Alternative Apache implementation
  case object LZ4Apache extends StreamGenerator {
    val exts = List("lz4-raw-apache")
    def apply(jis: InputStream) = Input(new FramedLZ4CompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new FramedLZ4CompressorOutputStream(jos))
  }

  // Alternative Apache implementation (Framed)
  case object LZ4Framed extends StreamGenerator {
    /**
     * This uses the same Apache framed classes as LZ4Apache, so the two objects differ only in the
     * extension they list.
     */
    val exts = List("lz4-framed-apache")
    def apply(jis: InputStream) = Input(new FramedLZ4CompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new FramedLZ4CompressorOutputStream(jos))
  }

  case object LZMA extends StreamGenerator {
    val exts = List("lzma")
    def apply(jis: InputStream) = Input(new LZMACompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new LZMACompressorOutputStream(jos))
  }

  case object PACK200 extends StreamGenerator {
    val exts = List("pack200", "pack")
    def apply(jis: InputStream) = Input(new Pack200CompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new Pack200CompressorOutputStream(jos))
    override def canWrite = false
  }

  case object SNAPPY extends StreamGenerator { 
    val exts = List("sz", "snappy")
    def apply(jis: InputStream) = Input(new FramedSnappyCompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new FramedSnappyCompressorOutputStream(jos))

  }

  case object XZ extends StreamGenerator {
    val exts = List("xz")
    def apply(jis: InputStream) = Input(new XZCompressorInputStream(jis))
    def apply(jos: OutputStream) = Output(new XZCompressorOutputStream(jos))
  }

  case object Z extends StreamGenerator { 
    val exts = List("z")
    def apply(jis: InputStream) = Input(new ZCompressorInputStream(jis))
    def apply(jos: OutputStream) = {
      // Only a decoder exists for Z. The warning goes to standard output and the original stream
      // is returned, so anything written through it stays uncompressed.
      println("Warning: Z output streams not supported")
      Output(jos)
    }
    override def canWrite = false
  }

}
