/*
 * Stores a fixed count of doubles in a file through a memory-mapped, little-endian double view, so
 * reads and writes go straight to the mapped region. Every accessor and iterator moves one shared
 * buffer position, so using an iterator between calls to apply or update changes what it reads
 * next.
 */
package cc.drx

import java.io.File
import scala.collection.Iterator
import java.nio._
import java.nio.channels._

object ArrayDoubleFile {
  def apply(file: File, n: Int) = new ArrayDoubleFile(file, n)
  /**
   * Derives the count at eight bytes per double, so a 20-byte file gives 2 and its last 4 bytes
   * are ignored.
   */
  def apply(file: File): ArrayDoubleFile = apply(file, file.size.toInt / 8)
}

class ArrayDoubleFile(val file: File, override val size: Int) extends Iterable[Double] {
  private val itemSize = 8 // bytes per double
  private val byteSize = itemSize * size

  private lazy val fc =
    new java.io.RandomAccessFile(file, "rw").getChannel
  /**
   * Read-write mapping grows a shorter file to byteSize. The byte order must be set before the
   * double view is made, because the view takes the order at creation.
   */
  private lazy val mappedBuffer = {
    val mb = fc.map(FileChannel.MapMode.READ_WRITE, 0, byteSize)
    mb.order(ByteOrder.LITTLE_ENDIAN)
    mb
  }
  private lazy val buffer = mappedBuffer.asDoubleBuffer
  // seen as a plain Buffer so that position(i) is the Buffer method
  private lazy val bufferInstance: Buffer = buffer
  @inline private def bufferPosition(i: Int) = bufferInstance.position(i)
  def apply(i: Int): Double = { bufferPosition(i); buffer.get }

  private val af = this

  private final class DropIterator(offset: Int) extends Iterator[Double] {
    private var i = offset
    // Positions the shared buffer once, so each next reads the following double from offset
    // onward.
    bufferPosition(offset)
    def hasNext: Boolean = { i < af.size }
    def next(): Double = { i += 1; buffer.get }
    override def size = af.size - offset
  }

  private final class DropIterable(offset: Int) extends Iterable[Double] {
    override def iterator = new DropIterator(offset)
    override def size = af.size - offset
  }

  override def drop(offset: Int): Iterable[Double] =
    new DropIterable(offset)
  override def take(n: Int): Iterable[Double] =
    drop(0).take(n)
  def iterator: Iterator[Double] =
    new DropIterator(0)

  def :=(ds: Iterable[Double]): Unit =
    this.update(0, ds)
  def :=(it: Iterator[Double]): Unit =
    this.update(0, it)
  def update(index: Int, d: Double): Unit = {
    bufferPosition(index)
    buffer.put(d)
  }
  
  def update(index: Int, ds: Iterable[Double]): Unit = {
    bufferPosition(index)
    ds foreach { d => buffer.put(d) }
  }
  /**
   * Each put advances the position, so values land at consecutive slots; writing past size makes
   * the buffer throw.
   */
  def update(index: Int, it: Iterator[Double]): Unit = {
    bufferPosition(index)
    while(it.hasNext) { buffer.put(it.next) }
  }

  def close() = { fc.close }
}
