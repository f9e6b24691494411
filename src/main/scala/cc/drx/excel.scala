/*
 * Wraps Apache POI workbooks as Workbook, Sheet, Row, Cell and Region objects that each keep a
 * reference to their parent, so a cell can reach its sheet's merged regions and the workbook's
 * formula evaluator. Excel.apply picks the POI implementation from the file extension. Cells
 * inside a merged region resolve to the region's top-left cell through canon, and header-row
 * detection and outline build on that. Cell.date reads a date from a numeric cell or from text
 * matched by slash and year patterns.
 */
package cc.drx

import org.apache.poi.hssf.usermodel._
import org.apache.poi.poifs.filesystem._
import org.apache.poi.ss.usermodel.{Cell => PoiCell, Row => PoiRow, _}
import org.apache.poi.ss.util._
import org.apache.poi.xssf.usermodel._

import scala.collection.mutable
object Excel {
  /**
   * The extension is lowercased, and any extension other than xls or xlsx raises a MatchError; a
   * read-only xlsx is read from an input stream, while a writable one is opened on the file
   * itself.
   */
  def apply(file:         File,
            readOnly:     Boolean = true): Workbook = new Workbook(file.ext.toLowerCase match {
    case "xls"  => new HSSFWorkbook(new POIFSFileSystem(file, readOnly))
    case "xlsx" => if (readOnly) new XSSFWorkbook(file.in.is) else new XSSFWorkbook(file)
  }, file)
  class Workbook(workbook: org.apache.poi.ss.usermodel.Workbook, val file: File) {
    override def toString(): String = "Excel(" + new File(file) + ")"
    /**
     * Each call wraps fresh Sheet objects around the POI sheets.
     */
    def sheets: Iterable[Sheet] = workbook.asScala.map(new Sheet(_, this))
    def close() = workbook.close
    /**
     * Created once, on the first eval call, and then shared by every cell of this workbook.
     */
    private lazy val evaluator = workbook.getCreationHelper().createFormulaEvaluator()
    // A blank cell evaluates to null, and reads as "".
    def eval(cell: Cell): String = Option(evaluator.evaluate(cell.cell)).map(_.formatAsString.unQuote).getOrElse("")
    /**
     * Produces one heading per sheet with the row count rf + 1, then one bullet per header cell.
     * The count is the number of rows below the header row, so a header at index 2 and a last row
     * index of 12 give data[10].
     */
    def outline = {
      sheets.map { sheet =>
        val rf = sheet.lastRowIndex
        val headerKeys = sheet.headerRow.toList.flatMap { row =>
          val colSize = rf - row.index
          row.headerCells.toList.map { cell =>
            val colName = cell.strOption.getOrElse("") +
            cell.scopeOption.map(" " + _.wrap("(")).getOrElse("")
            // Skips the header row and everything above it, then previews at most ten values, each
            // fitted to 20 characters.
            val colPreview = sheet.rows.dropWhile(_.index <= cell.r).take(10).map { row =>
              row.get(cell.c).strOption.getOrElse("").fit(20)
            }.mkString(", ")
            val colData = s"data[$colSize]: $colPreview"
            s"    * ${ colName.truncate(50).fit(50) } ${ colData.truncate(100) }"
          }
        }
        (s"## Sheet: ${ sheet.name } [${ rf + 1 }]" :: headerKeys).mkString("\n")
      }.mkString("\n")
    }
  }
  class Sheet(sheet: org.apache.poi.ss.usermodel.Sheet, val workbook: Workbook) {
    def name: String = sheet.getSheetName
    def rows: Iterable[Row] = sheet.asScala.map(new Row(_, this))
    def row(r: Int): Row = new Row(sheet.getRow(r), this)
    /**
     * Looks at the first 30 rows and keeps the one with the most header cells; find returns the
     * earliest row on a tie, and an empty sheet gives None.
     */
    def headerRow: Option[Row] = {
      val rowSizes = rows.take(30).toSeq.map(row => row -> row.headerCells.size)
      if (rowSizes.nonEmpty) {
        val maxSize = rowSizes.maxBy(_._2)._2
        Some(rowSizes.find(_._2 == maxSize).get._1)
      } else None
    }
    /**
     * getRow or getCell may return null for a missing row or cell; getOption wraps both cases in
     * Option instead.
     */
    def get(r: Int, c: Int): Cell = {
      val row = sheet.getRow(r)
      val cell = row.getCell(c)
      new Cell(cell, new Row(row, this))
    }
    def getOption(r: Int, c: Int): Option[Cell] = Option(sheet.getRow(r)).flatMap { row =>
      Option(row.getCell(c)).map(new Cell(_, new Row(row, this)))
    }
    /**
     * The merged regions are rebuilt on every call, which is why Cell keeps them in a lazy val.
     */
    def regions: mutable.Buffer[Region] = sheet.getMergedRegions.asScala.map(new Region(_, this))
    def col(c: Int) = sheet.asScala.map { row => new Cell(getPoiCell(row, c), new Row(row, this)) }
    // (column index, header text) pairs: missing cells leave gaps that a position in the list would skip
    private lazy val headerKeys = headerRow.map(_.cells.map(cell => cell.c -> cell.asString.toLowerCase).toSeq).getOrElse(Seq())
    /**
     * Matches by substring against lowercased header text, so str should be lowercase. It returns
     * the stored column index rather than the list position.
     */
    val headerCol = Cache { str: String =>
      headerKeys.indexWhere(_._2.contains(str)) match {
        case -1  => None
        case i   => Some(headerKeys(i)._1)
      }
    }
    def colAsString(c: Int) = sheet.asScala.map { row => getPoiCell(row, c).toString }
    def lastRowIndex = sheet.getLastRowNum
    /**
     * getLastRowNum is negative for a sheet with no rows, which gives None here.
     */
    def lastRow: Option[Row] = lastRowIndex match {
      case rf if rf < 0 => None
      case rf           => Some(row(rf))
    }
  }
  /**
   * The bounds are inclusive, so a region over columns 2 to 4 has a width of 3.
   */
  class Region(region: CellRangeAddress, sheet: Sheet) {
    def cell = sheet.get(region.getFirstRow(), region.getFirstColumn())
    private def r0 = region.getFirstRow()
    private def c0 = region.getFirstColumn()
    private def rf = region.getLastRow()
    private def cf = region.getLastColumn()
    def width = cf - c0 + 1
    def height = rf - r0 + 1
    def contains(r: Int, c: Int) = r0 <= r && r <= rf && c0 <= c && c <= cf
    def contains(cell: Cell): Boolean = contains(cell.r, cell.c)
  }
  /**
   * A missing cell comes back as a new blank cell instead of null.
   */
  private def getPoiCell(poiRow: PoiRow, c: Int): PoiCell = {
    poiRow.getCell(c, PoiRow.MissingCellPolicy.CREATE_NULL_AS_BLANK)
  }
  class Row(row: PoiRow, val sheet: Sheet) {
    def index: Int = row.getRowNum // zero-based
    /**
     * Iterates only cells that exist in the row, so gaps are skipped.
     */
    def cells: Iterable[Cell] = row.asScala.map(new Cell(_, this))
    def cell(c: Int): Cell = get(c)
    def get(c: Int): Cell = new Cell(getPoiCell(row, c), this)
    def getOption(c: Int): Option[Cell] = Option(row.getCell(c)).map(new Cell(_, this))
    private def contentSize(cell: Cell): Int = cell.strOption.map(_.size).getOrElse(0)
    /**
     * Because canon maps a merged cell to its region's top-left cell, a region that spans more
     * than one column fails the width test and is left out of the header cells.
     */
    def headerCells: Iterable[Cell] = canon.filter { cell =>
      cell.nonEmpty &&
      cell.regionWidth == 1 &&
      contentSize(cell) < 100
    }
    def canon: Iterable[Cell] = cells.map(_.canon)
    def asString: String = cells.map(_.asString).mkString(", ")
  }
  /**
   * The patterns are unanchored and match anywhere in the text. date tries the four-digit-year
   * forms first, because a two-digit pattern would also match "1/2/2020" as "1/2/20".
   */
  private val DaySlashPat = """(\d\d?)/(\d\d?)/(\d{4})""".r.unanchored
  private val DaySlashY2KPat = """(\d\d?)/(\d\d?)/(\d{2})""".r.unanchored
  private val MonthSlashPat = """(\d\d?)/(\d{4})""".r.unanchored
  private val MonthSlashY2KPat = """(\d\d?)/(\d{2})""".r.unanchored
  private val YearPat = """(\d{4})""".r.unanchored
  private val YearPat2K = """(\d{2})""".r.unanchored
  class Cell(protected[Excel] val cell: PoiCell, val row: Row) {
    override def toString: String = {
      s"""Cell(${ r },${ c }, "${ strOption.getOrElse("") }")"""
    }
    private lazy val sheet = row.sheet
    private lazy val regions = row.sheet.regions
    private lazy val workbook = row.sheet.workbook
    def eval: String = workbook.eval(this)
    def index: Int = cell.getColumnIndex
    def r: Int = cell.getRowIndex
    def c: Int = cell.getColumnIndex
    def nonEmpty: Boolean = strOption.nonEmpty
    def isEmpty: Boolean = strOption.isEmpty
    // numeric cell value counted as days from the start of 1900
    def asDate: Date = Date(1900, 1, asDouble.toInt - 1)
    private val WordPat = """\b[\w]{2,}\b""".r.ignoreCase
    /**
     * Splits the text into words of two or more word characters, prefers a full month name over a
     * three-letter one, and maps the match to the month whose name starts with it.
     */
    private def findMonth(str: String): Option[Date.Month] = {
      val fullMonthNames = Date.Month.months.map(_.name.toLowerCase)
      val shortMonthNames = fullMonthNames.map(_.take(3))
      val words = WordPat.findAllIn(str).map(_.toString.toLowerCase).toSeq
      (words.find(fullMonthNames.contains).orElse(words.find(shortMonthNames.contains))).map {
        matchStr => Date.Month.months.find(_.name.toLowerCase.startsWith(matchStr)).get
      }
    }
    /**
     * Text that matches no pattern is returned as Left. For example, "3/15/2020" gives Date(2020,
     * 3, 15), while "3/15/20" falls through to the two-digit pattern and gives Date(1920, 3, 15).
     */
    def date: Either[String, Date] = {
      if (isNumeric) Right(asDate) else {
        val str = asString
        str match {
          case DaySlashPat(m, d, y) =>
            Right(Date(y.toInt, m.toInt, d.toInt))
          case DaySlashY2KPat(m, d, y) =>
            Right(Date(1900 + y.toInt, m.toInt, d.toInt))
          case MonthSlashPat(m, y) =>
            Right(Date(y.toInt, m.toInt))
          case MonthSlashY2KPat(m, y) =>
            Right(Date(1900 + y.toInt, m.toInt))
          case YearPat(y) =>
            // The largest four-digit number becomes the year, so "Jan 2019 - 2021" gives year 2021
            // with month January.
            val yr = YearPat.findAllIn(str).map(_.toInt).toSeq.sorted.last
            findMonth(str).map { month =>
              Right(Date(yr, month.index))
            }.getOrElse(Right(Date(yr)))
          case YearPat2K(y) =>
            Right(Date(1900 + y.toInt))
          case _ =>
            Left(str)
        }
      }
    }
    def isNumeric: Boolean = cell.getCellType == CellType.NUMERIC
    def asDouble: Double = cell.getCellType match {
      case CellType.NUMERIC => cell.getNumericCellValue
      // A non-numeric cell yields the hash of its text, not a parsed number.
      case _                => cell.toString.hashCode.toDouble
    }
    def asString: String = cell.toString.replace("\n", " ").trim
    def strOption: Option[String] = {
      val str = asString
      if (str.isEmpty) None else Some(str)
    }
    /**
     * The scope is the text of the cell directly above, taken through canon so a merged group
     * heading above the cell counts.
     */
    def scopeOption: Option[String] = above.flatMap(_.canon.strOption)
    def above: Option[Cell] = sheet.getOption(r - 1, c)
    def region: Option[Region] = regions.find(_.contains(this))
    def canon: Cell = region.map(_.cell).getOrElse(this)
    def regionWidth: Int = region.map(_.width).getOrElse(1)
    def regionHeight: Int = region.map(_.height).getOrElse(1)
    private def hasFileLink: Boolean = urlOption.map(_.toString.startsWith("file:")).getOrElse(false)
    /**
     * A string that begins with two or more lowercase letters and a colon is parsed as a URI; any
     * other string is treated as a file path.
     */
    private def mkURL(str: String): URL = {
      val protoPat = "^[a-z]{2,}:.*"
      val uri = if (str.matches(protoPat)) new java.net.URI(str) else File(str).toURI
      new URL(uri.toURL)
    }
    def urlOption: Option[URL] = Option(cell.getHyperlink).map{link: Hyperlink=> mkURL(link.getAddress)}
    /**
     * When the link is a file: URL, the hyperlink's raw address is used as the path.
     */
    def fileOption: Option[File] = if (hasFileLink) Some(File(cell.getHyperlink.getAddress)) else None
  }
}
