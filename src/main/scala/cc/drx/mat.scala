/*
 * Converts between Scala values and MATLAB level 5 MAT files through the Mat5 library. On write,
 * each map entry becomes a named MAT array: arrays become row matrices, sequences become row
 * cells, maps become structs, and other values become scalars or strings. A MATFile reads its file
 * lazily; if that read fails, it can patch the file's header on disk and retry. Its data turns
 * each entry back into Scala values, collapsing 1x1 shapes to scalars and single rows or columns
 * to flat collections. show renders such values as indented text with keys in sorted order.
 */
package cc.drx

import us.hebi.matlab.mat.types.{Array => MatArray, _}
import us.hebi.matlab.mat.format._
import java.io.RandomAccessFile
import scala.util.{Try, Success, Failure}

object MATFile {
  def write(file: File, kvs: Map[String, Any]): Unit = {
    val m = Mat5.newMatFile()
    for ((k, v) <- kvs) m.addArray(k, toMAT(v))
    Mat5.writeToFile(m, file)
  }
  private lazy val goodHeader  =  "MATLAB 5.0 MAT-file"
  private lazy val poorHeaders = Seq("MATLAB Level 5 Mat-")
  // overwrites a known poor (or, when forced, any non-standard) header with the MAT 5.0 header
  def fixHeader(file: File, force: Boolean = false): Unit = {
    require(file.ext == "mat", "can't force a matlab header on a non 'mat' file extension")
    // The buffer holds as many bytes as the good header has characters, so the comparison below
    // covers exactly that leading span.
    val buf = new Array[Byte](goodHeader.size)
    val rFile = new RandomAccessFile(file, "rw")
    rFile.seek(0)
    rFile.read(buf)
    val thisHeader = buf.map(_.toChar).foldLeft("")(_ + _)
    // The header is rewritten only when it differs and is either forced or one of the known poor
    // headers; a file starting "MATLAB Level 5 Mat-" is therefore fixed even without force.
    if (thisHeader != goodHeader && (force || poorHeaders.contains(thisHeader))) {
      println("Warning: setting mat 5.0 header contents in " + file + " from: \"" + thisHeader + "\" to \"" + goodHeader + "\"")
      rFile.seek(0)
      // Only the leading header bytes are overwritten; the rest of the file keeps its contents.
      rFile.write(goodHeader.map(_.toByte).toArray)
    } 
    rFile.close()
  }
  def toScala(matValue: Any): Any = {
    matValue match {
      case v: Matrix => getMatrix(v)
      case v: Cell => getCell(v)
      case v: Struct => v.getFieldNames().asScala.map(k => (k, toScala(v.get(k)))).toMap
      case v: Char =>
        // A single-row char array becomes one String; several rows become a Seq with one String
        // per row.
        if (v.getNumRows() == 1) v.getRow(0)
        else (0 until v.getNumRows()).map(i => v.getRow(i)).toSeq
      case v: FunctionHandle => "<function>"
      case v: MatFile => ???
      case v => 
        println("Warning no scala converation defined for type " + v.getClass.toString)
        ???
    }
  }
  private def getMatrix(v: Matrix): Any = {
    val nRows = v.getNumRows()
    val nCols = v.getNumCols()
    def row(row: Int) = (0 until nCols).map(col => v.getDouble(row, col)).toArray
    // Every element is read as a Double. 1x1 gives a Double, 1xN or Nx1 gives a flat
    // Array[Double], and 2x3 gives an array of two 3-element row arrays.
    if (nRows == 1 && nCols == 1) v.getDouble(0)
    else if (nRows == 1) row(0)
    else if (nCols == 1) (0 until nRows).map(i => v.getDouble(i, 0)).toArray
    else (0 until nRows).map(row(_)).toArray
  }
  private def getCell(v: Cell): Any = {
    val nRows = v.getNumRows()
    val nCols = v.getNumCols()
    def row(row: Int) = (0 until nCols).map(col => toScala(v.get(row, col))).toSeq
    // Uses the same shape rules as getMatrix but builds Seqs, converting each element through
    // toScala.
    if (nRows == 1 && nCols == 1) toScala(v.get(0)) 
    else if (nRows == 1) row(0)
    else if (nCols == 1) (0 until nRows).map(i => toScala(v.get(i, 0))).toSeq
    else (0 until nRows).map(row(_)).toSeq
  }
  private def toCell(xs: Seq[_]): MatArray = {
    // The cell is a single row of xs.size elements, so a Seq of 4 values becomes a 1x4 cell.
    val c = Mat5.newCell(1, xs.size)
    xs.zipWithIndex.foreach({case (x, i) => c.set(0, i, toMAT(x))})
    c
  }
  /**
   * Each array becomes a 1xN row matrix whose MAT type follows the element type: Double, Int64 for
   * Long, or Int32 for Int.
   */
  private def toArray(v: Array[_]): MatArray = v match {
    case v: Array[Double] =>
      val a = Mat5.newMatrix(1, v.length, MatlabType.Double)
      v.zipWithIndex.foreach({case (x, i) => a.setDouble(0, i, x)})
      a
    case v: Array[Long] =>
      val a = Mat5.newMatrix(1, v.length, MatlabType.Int64)
      v.zipWithIndex.foreach({case (x, i) => a.setLong(0, i, x)})
      a
    case v: Array[Int] =>
      val a = Mat5.newMatrix(1, v.length, MatlabType.Int32)
      v.zipWithIndex.foreach({case (x, i) => a.setInt(0, i, x)})
      a
    case _: Array[_] => ???
  }
  private def toMAT(v: Any): MatArray = v match {
    case v: Array[_]       => toArray(v)
    case v: Seq[_]         => toCell(v)
    case v: Int            => Mat5.newScalar(v)
    case v: Bool           => Mat5.newLogicalScalar(v)
    case v: Double         => Mat5.newScalar(v)
    case v: Complex        => Mat5.newComplexScalar(v.r, v.i)
    case v: String         => Mat5.newString(v)
    // Map keys become struct field names through toString, and each value is converted
    // recursively.
    case v: Map[Any, _]    => 
      val s = Mat5.newStruct()
      for ((k, v) <- v) s.set(k.toString, toMAT(v))
      s
    case _ => Mat5.newString(v.toString)
  }
  def show(scalaValue: Any, depth: Int = 0): String = {
    val indent = "  " * depth
    scalaValue match {
      case s: Array[Array[_]]          => s"(${s.length}x?) [?]"
      // Shows up to the first 8 doubles, each formatted with %12.4g; other arrays and sequences
      // show their first 3 elements.
      case s: Array[Double]            => s"(1x${s.length}) [" + s.take(8).map(x => f"$x%12.4g").mkString(", ") + " ... ]"
      case s: Array[_]                 => s"(${s.length}x?) [" + s.take(3).map(_.toString).mkString(", ") + " ... ]"
      case s: Seq[_]                   => s"(${s.size}x?) {" + s.take(3).map(_.toString).mkString(", ") + " ... }"
      case s: Int                      => s.toString
      case s: Bool                     => s.toString
      case s: Double                   => s.toString
      case s: Complex                  => s.toString
      case s: String                   => s.replace("\n", " ").truncate(80).quote
      case s: Map[Any, _] => 
        // Keys are sorted case-insensitively, and each entry goes on its own line indented by
        // depth. A nested map puts its key and key count on one line and its contents below with
        // deeper indent; other keys are padded to 20 characters by fit.
        s.toSeq.sortBy(_._1.toString.toLowerCase).map({ case (k, v) =>
          val keyStr = v match {
            case v: Map[Any, _] => s"$k: (${v.size} keys)\n"
            case _ =>(k.toString + ":").fit(20)
          }
          s"$indent${keyStr}${show(v, depth + 1)}"
        }).mkString("\n")
      case _ => scalaValue.toString
    }
  }
}

case class MATFile(file: File) {
  /**
   * The flag is read only when mat5 is first evaluated, so forceHeader must be called before data
   * or show is first used.
   */
  private var _forceHeader: Boolean = false
  def forceHeader: MATFile = {
    this._forceHeader = true
    this
  }
  private def read() = Mat5.readFromFile(file)
  /**
   * Reads lazily, and on a read failure of an existing .mat file patches the header on disk and
   * reads again; a second failure propagates.
   */
  private lazy val mat5: Mat5File = Try(read()) match {
    case Success(result) => result
    // A missing file, or one not named .mat, gets no header fix, and its read error stands.
    case Failure(e) if !file.isFile || file.ext != "mat" => throw e
    case Failure(_) => 
      MATFile.fixHeader(file, this._forceHeader)
      read()
  }
  lazy val data: Map[String, Any] = {
    // Entries with empty names are dropped. If two entries share a name, toMap keeps the later
    // one.
    mat5.getEntries.asScala
      .filter(_.getName != "")
      .map(e => (e.getName -> MATFile.toScala(e.getValue()))).toMap
  }
  def show: String = MATFile.show(this.data)
}
