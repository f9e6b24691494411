/*
 * Tests the PDF wrapper by drawing pages with DrawContextPDF, saving them, and reading them back.
 * Results are checked three ways: through the wrapper's own text, search and rendering, through
 * PDFBox directly for annotations, form fields and outlines, and through pixel colours of 72 dpi
 * renders. The helper object makes small one-text-per-page documents and opens PDFBox documents
 * that are always closed afterwards. Later tests cover page joining and appending, bookmarks, term
 * indexing, highlighting and document metadata.
 */
package cc.drx

import org.junit.Assert._
import org.junit.{Assume, Test}
import java.awt.image.BufferedImage
import org.apache.pdfbox.pdmodel.PDDocument
import IOTest.tempDir

object PdfTest {
  /** A PDF of one letter page per text, each written at (72,72) in 18 pt Helvetica. */
  def pdfOf(f: File, texts: String*): PDF = {
    val pdf = PDF.empty(f)
    for (text <- texts) {
      val g = new PDF.DrawContextPDF(pdf.newPage)
      g ! Style.Font("Helvetica", 18)
      g ! Text(text, Vec(72, 72))
      g.close()
    }
    pdf.save()
    pdf
  }
  /**
   * Closes the PDFBox document in a finally block, so a failing assertion inside read does not
   * leave the file open.
   */
  def pdfbox[A](f: File)(read: PDDocument => A): A = { val doc = PDDocument.load(f.file); try read(doc) finally doc.close() }
}

class PdfTest {
  import PdfTest._

  @Test def drawAPageAndReadItBack(): Unit = {
    val dir = tempDir()
    val png = dir / "dot.png"
    val dot = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)
    javax.imageio.ImageIO.write(dot, "png", png.file)
    val source = pdfOf(dir / "source.pdf", "from another page")

    val pdf = PDF.empty(dir / "drawn.pdf")
    val page = pdf.newPage
    val g = new PDF.DrawContextPDF(page)
    g ! Style.Background(Color.White)
    g ! Style.Font("Times", 18)
    g ! Style.Align(Style.Left, Style.Bottom)
    g ! Text("Hello drx", Vec(72, 72))
    g ! (Rect(Vec(72, 100), Vec(200, 160)) ~ Style.Fill(Color.Blue) ~ Style.Stroke(Color.Red) ~ Style.Weight(2))
    g ! (Circ(Vec(300, 130), 30) ~ 0xFFFF0000)
    g ! (Style.Stroke(Color.Black) ~ Style.Weight(1))
    g ! Line(Vec(72, 200), Vec(300, 200))
    g ! Poly(List(Vec(72, 220), Vec(120, 260), Vec(72, 260)))
    g ! Tri(Vec(200, 220), Vec(240, 260), Vec(200, 260))
    g ! (Path(Seq(Vec(300, 220), BezierVertex(Vec(320, 200), Vec(340, 280), Vec(360, 240)), Vec(300, 260)), closed = true) ~ Color.Green.fill)
    g ! Arrow(Vec(400, 100), Vec(500, 150))
    g.style { g ! Clip(Path(Seq(Vec(72, 300), Vec(172, 300), Vec(172, 400)))); g ! (Rect(Vec(72, 300), Vec(172, 400)) ~ Style.Fill(Color.Orange)) }
    g ! ImgAwt(dot, Rect(Vec(400, 300), Vec(440, 340)))
    g ! ImgFile(png, Rect(Vec(450, 300), Vec(490, 340)))
    // Places page 1 of another PDF, so that page's text also shows up in this page's extracted
    // text below.
    g ! ImgPDF(source.page(1), Rect(Vec(72, 420), Vec(300, 600)))
    g ! Axes[Double, Double](List(Text("x0", Vec(72, 700))), List(Text("y0", Vec(60, 650))))
    import Style.DrxStyleString
    g ! (("centred" ~ Vec(306, 750)) ~ Style.Center)
    g ! PDF.TextField("field text", Rect(Vec(350, 420), Vec(550, 450)))
    g ! PDF.Link(Rect(Vec(72, 60), Vec(170, 75)), URL("https://example.org/drx"))
    g.close()
    pdf.save()
    pdf.close()

    val back = PDF(dir / "drawn.pdf")
    assertEquals(1, back.count)
    val text = back.page(1).text
    for (t <- List("Hello drx", "from another page", "x0", "y0", "centred")) assertTrue(text, text.contains(t))
    // Expects exactly one match. With bottom alignment, the left edge and bottom of its box both
    // sit near the drawing point (72, 72).
    val Seq((hello, box)) = new PDF.PDFTextPositions().find(back.page(1), "Hello".r)
    assertEquals("Hello", hello)
    assertEquals(72, box.a.x, 0.5)
    assertEquals(72, box.b.y, 0.5)
    // An 18 pt font should give a glyph box taller than 8 and at most 18 units.
    assertTrue(box.height > 8 && box.height <= 18)
    pdfbox(back.file) { doc =>
      val annotations = doc.getPage(0).getAnnotations.asScala.map(_.getSubtype).toList.sorted
      // Sorted subtypes: "Link" comes from PDF.Link and "Widget" from the text field.
      assertEquals(List("Link", "Widget"), annotations)
      assertEquals("field text", doc.getDocumentCatalog.getAcroForm.getFields.get(0).getValueAsString)
    }
    val img = back.page(1).img(72)
    // At 72 dpi a letter page of 612 by 792 points renders to exactly that many pixels.
    assertEquals((612, 792), (img.getWidth, img.getHeight))
    // Pixel (100, 130) lies inside the blue rect drawn from (72, 100) to (200, 160). Drawing
    // coordinates therefore map one to one onto image pixels, with y growing downward.
    assertEquals(Color.Blue.argb, img.getRGB(100, 130))
    // This point is clear of every shape, so it shows the white background.
    assertEquals(Color.White.argb, img.getRGB(500, 700))
  }

  @Test def drawingStateFieldsAndPlacedPages(): Unit = {
    val dir = tempDir()
    val source = PDF.empty(dir / "wide.pdf")
    val sg = new PDF.DrawContextPDF(source.newPage(Vec(200, 100)))
    sg ! Style.Background(Color.Red)
    sg.close()
    source.save()

    val pdf = PDF.empty(dir / "state.pdf")
    val g = new PDF.DrawContextPDF(pdf.newPage)
    g ! Style.Fill(Color.Blue); g ! Style.Stroke(Color.Black)
    g ! Arrow(Vec(400, 100), Vec(500, 150))
    // The fill set before the arrow is still reported after drawing it.
    assertEquals(Some(Color.Blue.argb), g.fill.map(_.argb))
    val sketch = new Sketch
    sketch += { dc => dc ! (Rect(Vec(72, 72), Vec(172, 172)) ~ Style.Fill(Color.Green)) }
    // Drawing a Sketch into the context runs its callbacks on this page, so its green rect covers
    // pixel (120, 120).
    g ! sketch
    // With FillNone this rect paints no interior, so the earlier blue fill does not appear at
    // (250, 120).
    g ! (Rect(Vec(200, 72), Vec(300, 172)) ~ Style.FillNone)
    // The font is changed only inside the style block, and text drawn after it must still extract.
    g.style { g ! Style.Font("Courier", 10) }
    g ! Text("after the block", Vec(72, 300))
    g ! PDF.TextField("one", Rect(Vec(300, 300), Vec(400, 320)))
    g ! PDF.TextField("two", Rect(Vec(300, 330), Vec(400, 350)))
    g ! ImgPDF(source.page(1), Rect(Vec(72, 400), Vec(172, 500)))
    g.close()
    pdf.save()
    pdf.close()

    val back = PDF(dir / "state.pdf")
    assertTrue(back.page(1).text.contains("after the block"))
    val img = back.page(1).img(72)
    assertEquals(Color.Green.argb, img.getRGB(120, 120))
    assertEquals(Color.White.argb, img.getRGB(250, 120))
    // the wide page fills the box's width: 100 by 50 from (72, 425)
    assertEquals(Color.Red.argb, img.getRGB(168, 430))
    // This point is below the placed page's bottom edge at 475, so it stays white.
    assertEquals(Color.White.argb, img.getRGB(120, 490))
    pdfbox(back.file) { doc =>
      // Both fields are stored, in the order they were drawn.
      assertEquals(List("one", "two"), doc.getDocumentCatalog.getAcroForm.getFields.asScala.map(_.getValueAsString).toList)
    }
  }

  @Test def findHighlightAndIndexTerms(): Unit = {
    val dir = tempDir()
    val pdf = pdfOf(dir / "terms.pdf", "alpha beta", "beta", "alpha gamma")
    val page = pdf.page(1)
    // "beta" appears once on page 1, and its box bounds the pixel region checked below.
    val Seq(("beta", box)) = new PDF.PDFTextPositions().find(page, "beta".r)
    val img = page.highlight("beta".r).img(72)
    def redness(im: BufferedImage) =
      (for (x <- box.a.x.ceil.toInt until box.b.x.toInt; y <- box.a.y.ceil.toInt until box.b.y.toInt) yield { val c = Color(im.getRGB(x, y)); c.r - c.b }).sum
    assertEquals(0, redness(page.img(72)))
    // The highlight must add more than 50 of red-over-blue per pixel on average across the box.
    assertTrue(redness(img) > 50 * box.width * box.height)

    val index = PDF.PageIndex(pdf, "alpha|beta|gamma".r)
    // Page 1 holds "alpha beta" and page 3 "alpha gamma", so alpha is indexed on pages 1 and 3.
    assertEquals(List(1, 3), index.pages("alpha").map(_.pg).sorted)
    assertEquals(List(1, 2), index.pages("beta").map(_.pg).sorted)
    // A pattern that matches nothing yields an index with no pages, and unknown terms give Nil.
    assertEquals(Nil, PDF.PageIndex(pdf, "delta".r).pdf)
    assertEquals(Nil, index.pages("delta"))
    // Reads the index back from the kson file named by companion("kson") and checks the page
    // numbers stored per term.
    val kson = Kson(index.saveKson(dir / "terms.pdf").companion("kson").file)
    assertEquals(Vector(1, 3), kson.split[Int]("alpha.pg").sorted)
    assertEquals(Vector(3), kson.split[Int]("gamma.pg"))
  }

  @Test def renderAndShowPages(): Unit = {
    val pdf = pdfOf(tempDir() / "shown.pdf", "shown")
    val png = pdf.page(1).png(36)
    // At 36 dpi the 612-point page width halves to 306 pixels.
    try assertEquals(306, javax.imageio.ImageIO.read(png.file).getWidth)
    finally png.file.delete()
    // The rest opens a window, so it is skipped on a headless JVM.
    Assume.assumeFalse("no display", java.awt.GraphicsEnvironment.isHeadless)
    PDF.PageIndex(pdf, "shown".r).show("shown")
    val frames = java.awt.Frame.getFrames.toList
    // The window title names the term, the page and the file.
    try assertTrue(frames.exists(_.getTitle == s"shown: on page 1 of ${pdf.file}"))
    finally frames.foreach(_.dispose())
  }

  @Test def joinPagesAndMarks(): Unit = {
    val dir = tempDir()
    val a = pdfOf(dir / "a.pdf", "one", "two")
    val b = pdfOf(dir / "b.pdf", "three")
    val joined = PDF(PDF.join(Seq(a.file, b.file), dir / "joined.pdf"))
    // Joining keeps source order: both pages of a, then b.
    assertEquals(List("one", "two", "three"), joined.pages.map(_.text.trim).toList)
    val c = PDF(pdfOf(dir / "c.pdf", "four").file)
    // the sources stay referenced (and open) while c saves, since its new pages read from them
    val (b2, a2) = (PDF(b.file), PDF(a.file))
    // Appending a whole document adds all of its pages; appending a single page adds just that
    // one, giving four, three, two.
    c ++= b2
    c += a2.page(2)
    assertEquals(List("four", "three", "two"), PDF(c.file).pages.map(_.text.trim).toList)
    // A mark can target a page by number or by page object, and can nest child marks.
    c.setBookmarks(Seq(PDF.Mark("Four", 1), PDF.Mark("Rest", Seq(PDF.Mark("Three", 2), PDF.Mark("Two", c.page(3))))))
    // Puts a link on page 1 that leads to page 3, so page 1 ends up with one annotation.
    PDF.Link(Rect(Vec(0, 0), Vec(50, 50)), c.page(3)).addTo(c.page(1))
    c.save()
    pdfbox(c.file) { doc =>
      val marks = doc.getDocumentCatalog.getDocumentOutline.children.asScala.toList
      assertEquals(List("Four", "Rest"), marks.map(_.getTitle))
      assertEquals(List("Three", "Two"), marks(1).children.asScala.map(_.getTitle).toList)
      assertEquals(1, doc.getPage(0).getAnnotations.size)
    }
    List(a2, b2).foreach(_.close())
  }

  @Test def metadata(): Unit = {
    val dir = tempDir()
    val plain = PDF(pdfOf(dir / "plain.pdf", "x").file)
    // A file without info fields reports these defaults for author, title and subject.
    assertEquals(("Unknown", "Untitled", "", 1), (plain.author, plain.title, plain.subject, plain.count))
    // The test expects the modified date to equal the file's modification time when the document
    // has none.
    assertEquals(plain.file.modified, plain.modified.date)
    val doc = new PDDocument
    doc.addPage(new org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.A4))
    val info = doc.getDocumentInformation
    info.setAuthor("Ann"); info.setTitle("Notes"); info.setSubject("Tests")
    val when = java.util.Calendar.getInstance
    when.setTimeInMillis(1500000000000L)
    info.setModificationDate(when)
    doc.save((dir / "meta.pdf").file); doc.close()
    val meta = PDF(dir / "meta.pdf")
    // Values set through PDFBox's document information read back through the wrapper unchanged.
    assertEquals(("Ann", "Notes", "Tests", Date(1500000000000L)), (meta.author, meta.title, meta.subject, meta.modified))
    assertEquals(PDF.Page.a4, meta.page(1).size)
    assertEquals(PDF.Page.landscape, meta.newPageLandscape.size)
    // A new page defaults to letter size, and newPageLandscape gives the landscape size.
    assertEquals(PDF.Page.letter, meta.newPage.size)
  }
}
