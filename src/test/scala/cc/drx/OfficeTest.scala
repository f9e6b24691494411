/*
 * Tests the spreadsheet and MAT-file readers against files the test writes itself. For Excel it
 * builds one sheet through Apache POI, in both the xlsx and xls formats. It then checks cell
 * typing, formulas, dates, links, merged regions, header lookup and the text outline. For MATLAB
 * it round-trips a map of Scala values through MATFile.write and reads back a matrix written
 * directly with Mat5. It also checks that the 19-byte text header is rewritten only when
 * recognised or forced.
 */
package cc.drx

import org.junit.Assert._
import org.junit.Test
import org.apache.poi.ss.usermodel.{Workbook => PoiWorkbook}
import org.apache.poi.ss.util.CellRangeAddress
import us.hebi.matlab.mat.format.Mat5
import us.hebi.matlab.mat.types.MatlabType

class OfficeTest {
  /** A budget sheet: a merged title, a header row, numbers, a date, a formula and a link. */
  private def budget(wb: PoiWorkbook, f: File): File = {
    val sheet = wb.createSheet("Budget")
    val title = sheet.createRow(0).createCell(0)
    title.setCellValue("Plan")
    // The title spans row 0, columns 0 to 2, so the title cell should report a region 3 wide and 1
    // high.
    sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2))
    val header = sheet.createRow(1)
    List("Item", "Cost", "Due").zipWithIndex.foreach { case (h, c) => header.createCell(c).setCellValue(h) }
    val a = sheet.createRow(2)
    a.createCell(0).setCellValue("parts")
    a.createCell(1).setCellValue(3.5)
    // A plain number; the test expects it to read as the same date as the text cell written in the
    // row below.
    a.createCell(2).setCellValue(43904)
    val b = sheet.createRow(3)
    b.createCell(0).setCellValue("labour")
    // B3 is row index 2, column 1, which holds 3.5, so evaluating this formula should give "7.0".
    b.createCell(1).setCellFormula("B3*2")
    b.createCell(2).setCellValue("3/14/2020")
    val link = wb.getCreationHelper.createHyperlink(org.apache.poi.common.usermodel.HyperlinkType.URL)
    link.setAddress("https://example.org/plan")
    b.getCell(0).setHyperlink(link)
    wb.createSheet("Empty")
    val out = f.out.os
    wb.write(out); out.close(); wb.close()
    f
  }

  @Test def excelWorkbooks(): Unit = {
    val dir = IOTest.tempDir()
    // The same content goes through XSSF (.xlsx) and HSSF (.xls), so every assertion below runs
    // once per format.
    for (f <- List(budget(new org.apache.poi.xssf.usermodel.XSSFWorkbook, dir / "plan.xlsx"), budget(new org.apache.poi.hssf.usermodel.HSSFWorkbook, dir / "plan.xls"))) {
      val wb = Excel(f)
      assertEquals(List("Budget", "Empty"), wb.sheets.map(_.name).toList)
      val sheet = wb.sheets.head
      assertEquals(3, sheet.lastRowIndex)
      // The header is detected as row 1 rather than the merged title row 0.
      assertEquals(List(1), sheet.headerRow.map(_.index).toList)
      assertEquals("Item, Cost, Due", sheet.row(1).asString)
      val cost = sheet.get(2, 1)
      assertTrue(cost.isNumeric)
      assertEquals(3.5, cost.asDouble, 0)
      assertEquals("7.0", sheet.get(3, 1).eval)
      assertEquals(Right(Date(2020, 3, 14)), sheet.get(2, 2).date)
      assertEquals(Right(Date(2020, 3, 14)), sheet.get(3, 2).date)
      assertEquals(Left("labour"), sheet.get(3, 0).date)
      assertEquals(Some("https://example.org/plan"), sheet.get(3, 0).urlOption.map(_.toString))
      assertEquals(None, sheet.get(2, 0).urlOption)
      val title = sheet.get(0, 0)
      assertEquals((3, 1), (title.regionWidth, title.regionHeight))
      assertEquals(title.toString, sheet.getOption(0, 0).get.canon.toString)
      // A header cell takes the merged title above it as its scope, which is also why the outline
      // prints "Item (Plan)".
      assertEquals(Some("Plan"), sheet.get(1, 0).scopeOption)
      assertEquals(None, sheet.getOption(9, 9))
      // The lookup ignores case: "cost" matches the header text "Cost" in column 1.
      assertEquals(Some(1), sheet.headerCol("cost"))
      val outline = wb.outline
      // The bracketed count is the number of rows, so lastRowIndex 3 gives 4 and the empty sheet
      // gives 0.
      assertTrue(outline, outline.contains("## Sheet: Budget [4]"))
      assertTrue(outline, outline.contains("    * Item (Plan)") && outline.contains("data[2]: parts"))
      assertTrue(outline, outline.contains("## Sheet: Empty [0]"))
      wb.close()
    }
    val gap = new org.apache.poi.xssf.usermodel.XSSFWorkbook
    val header = gap.createSheet("Gap").createRow(0)
    header.createCell(1).setCellValue("Item"); header.createCell(2).setCellValue("Cost")
    val out = (dir / "gap.xlsx").out.os
    gap.write(out); out.close(); gap.close()
    val sheet = Excel(dir / "gap.xlsx").sheets.head
    // The header begins in column 1, and the result is the real column index of "Cost" (2), not
    // its position among the headers.
    assertEquals(Some(2), sheet.headerCol("cost"))
    // Column 0 of the header row was never created, and evaluating it gives an empty string.
    assertEquals("", sheet.row(0).get(0).eval)
  }

  @Test def matlabFiles(): Unit = {
    val f = IOTest.tempDir() / "data.mat"
    MATFile.write(f, Map("a" -> 1.5, "n" -> 3, "flag" -> true, "s" -> "hello", "z" -> Complex(1, 2),
      "v" -> Array(1.0, 2.0), "i" -> Array(4, 5), "cells" -> Seq(1.0, "x"), "st" -> Map("k" -> 2.0)))
    val data = MATFile(f).data
    // Ints, booleans and the complex value all read back as Doubles; the complex one reads back as
    // 1.0, its real part.
    assertEquals(List(1.5, 3.0, 1.0, "hello", 1.0), List("a", "n", "flag", "s", "z").map(data))
    assertEquals(List(1.0, 2.0), data("v").asInstanceOf[Array[Double]].toList)
    // An Int array also reads back as an Array[Double].
    assertEquals(List(4.0, 5.0), data("i").asInstanceOf[Array[Double]].toList)
    assertEquals(Seq(1.0, "x"), data("cells"))
    assertEquals(Map("k" -> 2.0), data("st"))
    val shown = MATFile(f).show
    // Names are padded to a fixed column before the value; strings are quoted and nested maps
    // report their key count.
    assertTrue(shown, shown.contains("a:                  1.5") && shown.contains("s:                  \"hello\""))
    assertTrue(shown, shown.contains("st: (1 keys)\n  k:                  2.0") && shown.contains("v:                  (1x2) [       1.000,        2.000 ... ]"))

    val m = Mat5.newMatFile()
    val matrix = Mat5.newMatrix(2, 3, MatlabType.Double)
    for (r <- 0 until 2; c <- 0 until 3) matrix.setDouble(r, c, r * 10 + c)
    m.addArray("m", matrix)
    val g = IOTest.tempDir() / "matrix.mat"
    Mat5.writeToFile(m, g.file)
    // Each cell holds r*10+c, and the read result has one inner array per row, so the 2 by 3
    // matrix gives two lists of three.
    assertEquals(List(List(0.0, 1, 2), List(10.0, 11, 12)), MATFile(g).data("m").asInstanceOf[Array[Array[Double]]].map(_.toList).toList)
  }

  @Test def fixHeader(): Unit = {
    val f = IOTest.tempDir() / "old.mat"
    MATFile.write(f, Map("a" -> 1.0))
    // Reads the first 19 bytes, which is the length of every header string used below.
    def header = new String(f.in.toByteArray.take(19))
    // Overwrites only the start of the file in place, leaving the rest of the MAT data intact.
    def setHeader(h: String) = { val r = new java.io.RandomAccessFile(f.file, "rw"); r.write(h.getBytes); r.close() }
    setHeader("MATLAB Level 5 Mat-")
    MATFile.fixHeader(f)
    assertEquals("MATLAB 5.0 MAT-file", header)
    setHeader("Some other header  ")
    MATFile.fixHeader(f)
    // An unrecognised header is left alone unless force is set.
    assertEquals("Some other header  ", header)
    MATFile.fixHeader(f, force = true)
    assertEquals("MATLAB 5.0 MAT-file", header)
    // A name without the .mat extension is rejected with an IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => MATFile.fixHeader(File("x.txt")))
  }
}
