/*
 * Wraps an Apache PDFBox document that is loaded lazily from a file, and exposes its metadata,
 * pages, page appending, bookmarks and saving. A Page is a pair of document and 1-based page
 * number, and it looks up the underlying PDPage only when needed. DrawContextPDF draws by
 * appending to a page's content stream, flipping y so that callers can use a top-left origin.
 * PDFTextPositions records every string the text stripper writes, together with the position of
 * each character; Highlighter builds on this to paint match boxes on rendered pages, while
 * PageIndex maps page text to pages. The ++= and setBookmarks calls save the file at once unless
 * keepOpen has turned autosave off.
 */
package cc.drx

/** For working with Adobe PDF files. */
class PDF(val file: File) {
  import PDF._

  /**
   * The document is loaded the first time any member reaches doc, so constructing a PDF reads
   * nothing; every Page of this PDF shares this one instance through pdf.doc.
   */
  private[PDF] lazy val doc = org.apache.pdfbox.pdmodel.PDDocument.load(file.file)
  private lazy val info     = doc.getDocumentInformation
  /**
   * PDFBox returns null for information fields the document lacks, and Option turns each of those
   * into the fallback shown.
   */
  lazy val author           = Option(info.getAuthor)       getOrElse "Unknown"
  lazy val title            = Option(info.getTitle)        getOrElse "Untitled"
  lazy val subject          = Option(info.getSubject)      getOrElse ""
  /**
   * When the document carries no modification date, the file's own modification time is used
   * instead.
   */
  lazy val modified         = Option(info.getModificationDate).map(d => new Date(d.getTime)).getOrElse(new Date(file.modified))

  /**
   * While this is true, ++= and setBookmarks overwrite the original file as soon as they change
   * the document.
   */
  private var _autosave     = true
  /**
   * Returns this so it can be chained, e.g. PDF(f).keepOpen ++= other; after that, changes persist
   * only through an explicit save().
   */
  def keepOpen              = { _autosave = false; this }
  private def autosave() : Unit = { if (_autosave) save() }

  override def toString(): String = s"PDF($file)"

  /** Number of pages in this document. */
  def count = doc.getNumberOfPages

  /** Returns the given (1-based) page of this document. */
  def page(pg:Int) = {
    // Only the upper bound is checked here, and the check itself loads the document; docPage later
    // reads getPage(pg - 1).
    require(pg <= count)
    new Page(this, pg)
  }

  /**
   * The page is added at the end, so its number equals the new count: a 3-page document returns
   * page(4). This path does not autosave.
   */
  private def newPageWith(pdPage: org.apache.pdfbox.pdmodel.PDPage) = {
    // The PDPage is handed to addPage unchanged, so this document and the caller now share the
    // same page object.
    doc.addPage(pdPage)
    page(count)
  }

  /** Appends a new page of the given size to this PDF and returns it. */
  def newPage(newSize: Vec):Page = newPageWith(
    new org.apache.pdfbox.pdmodel.PDPage(
      new org.apache.pdfbox.pdmodel.common.PDRectangle(
        newSize.x.toFloat, newSize.y.toFloat)))

  /** Appends a new portrait page to this PDF. */
  def newPage: Page = newPageWith(
    new org.apache.pdfbox.pdmodel.PDPage())

  /** Appends a new landscape page to this PDF. */
  def newPageLandscape: Page = newPage(Page.landscape)

  /** Appends the given PDF to this one. */
  def ++=(that: PDF): PDF = ++=(that.pages)

  /** Appends the given pages to this PDF. */
  def ++=(pages: Seq[Page]): PDF = {
    // Each source page's PDPage is added as is, so this document shares it with the page's own
    // document.
    for (page <- pages) doc.addPage(page.docPage)
    autosave()
    this
  }

  /** Appends the given page to this PDF. */
  def +=(page: Page): PDF = ++=(Seq(page))

  /** Returns all pages of this document. */
  def pages: Seq[Page] = (1 to count).map(pg => new Page(this, pg))

  /** Save any changes to - overwriting - this PDF's original file. */
  def save(): Unit = doc.save(file)

  /** Close this PDF. */
  def close() = doc.close()

  /**
   * Builds the outline tree recursively. A MarkPage becomes a leaf item whose destination fits the
   * page width. A MarkGroup becomes an item that takes the group's title; its children are added
   * before it is opened. Because page(pg) is called, a mark that points past the last page throws.
   */
  private def add(mark: Mark, outline: org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode): Unit = mark match {
    case MarkPage(title, pg) =>
      val dest = new org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination
      dest.setPage(page(pg).docPage)
      val bookmark = new org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
      bookmark.setDestination(dest)
      bookmark.setTitle(title)
      outline.addLast(bookmark)
      // openNode marks the node as expanded, so viewers show its children without a click.
      outline.openNode()

    case MarkGroup(title, marks) =>
      val groupOutline = new org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
      groupOutline.setTitle(title)
      outline.addLast(groupOutline)
      for (m <- marks) add(m, groupOutline)
      groupOutline.openNode()
  }

  /** Replace this PDF's bookmarks/marks. */
  def setBookmarks(marks:Iterable[Mark]): Unit = {
    // Starts a new outline, so any existing bookmarks are replaced rather than merged.
    val outline = new org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
    doc.getDocumentCatalog.setDocumentOutline(outline)

    for (m <- marks) add(m, outline)

    outline.openNode()
    // USE_OUTLINES asks viewers to open the document with the bookmarks panel showing.
    doc.getDocumentCatalog.setPageMode(org.apache.pdfbox.pdmodel.PageMode.USE_OUTLINES)
    autosave()
  }
}

/** Static utility functions. */
object PDF {
  // Runs when the PDF object is first initialised, and points commons-logging at its no-op logger
  // so that PDFBox's log output is dropped.
  System.setProperty("org.apache.commons.logging.Log",
                     "org.apache.commons.logging.impl.NoOpLog")

  def apply(f:File) = new PDF(f)

  /** Create a new - empty - PDF document. */
  def empty(f:File) = {
    val doc = new org.apache.pdfbox.pdmodel.PDDocument
    doc.save(f)
    doc.close()
    new PDF(f)
  }

  /** @return the file created by joining the (ordered) given files. */
  def join(files: Seq[File], joinedFile: File): File = {
    val pdf = PDF.empty(joinedFile)
    // With autosave off, each ++= below does not rewrite the joined file once per source; a single
    // save follows the loop.
    pdf._autosave = false
    // the sources stay open until the joined file is saved, since its pages read from them
    val sources = for (file <- files) yield {
      val source = PDF(file)
      pdf ++= source
      source
    }
    // The order matters: the joined file is saved and closed before the sources are closed.
    pdf.save()
    pdf.close()
    sources.foreach(_.close())
    joinedFile
  }

  /** A link to an external URL or a page within this PDF. */
  trait Link {
    /**
     * The box is in top-left-origin page coordinates, with a as the upper-left corner and b as the
     * lower-right corner.
     */
    def clickBox: Rect
    protected def pdAction: org.apache.pdfbox.pdmodel.interactive.action.PDAction

    /**
     * Turns clickBox into a bottom-left-origin rectangle. On a page 792 high, a box from (10,20)
     * to (110,40) becomes a rectangle with its lower left at (10,752) and its upper right at
     * (110,772).
     */
    def addTo(page: Page): Unit = {
      val link = new org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink

      val bs = new org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary
      // A border width of zero keeps viewers from drawing a frame around the clickable area.
      bs.setWidth(0)
      link.setBorderStyle(bs)

      link.setAction(pdAction)

      val click = new org.apache.pdfbox.pdmodel.common.PDRectangle
      click.setLowerLeftX(clickBox.a.x.toFloat)
      click.setLowerLeftY((page.size.y - clickBox.b.y).toFloat)
      click.setUpperRightX(clickBox.b.x.toFloat)
      click.setUpperRightY((page.size.y - clickBox.a.y).toFloat)
      link.setRectangle(click)

      // The link only becomes an annotation of the page; nothing is saved here.
      page.docPage.getAnnotations.add(link)
    }
  }

  /** A link to an external URL. */
  case class LinkToURL(clickBox: Rect, url: URL) extends Link {
    /**
     * Being lazy, the action is built once per link, no matter how many pages it is added to.
     */
    lazy val pdAction: org.apache.pdfbox.pdmodel.interactive.action.PDAction = {
      val a = new org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
      a.setURI(url.toString)
      a
    }
  }

  /** A link to an internal page. */
  case class LinkToPage(clickBox: Rect, page: Page) extends Link {
    lazy val pdAction: org.apache.pdfbox.pdmodel.interactive.action.PDAction = {
      // A Fit destination shows the whole target page.
      val d = new org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
      d.setPage(page.docPage)
      val a = new org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
      a.setDestination(d)
      a
    }
  }

  /** A link to an interior rectangle of another page. */
  case class LinkToPageRect(clickBox: Rect, page: Page, targetBox: Rect) extends Link {
    /**
     * The target box is flipped the same way as in addTo and then truncated to whole points. On a
     * page 792 high, the box (50,100) to (250,300) gives top 692, bottom 492, left 50 and right
     * 250.
     */
    lazy val pdAction: org.apache.pdfbox.pdmodel.interactive.action.PDAction = {
      val d = new org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination
      d.setPage(page.docPage)
      d.setTop((page.size.y - targetBox.a.y).toInt)
      d.setLeft(targetBox.a.x.toInt)
      d.setRight(targetBox.b.x.toInt)
      d.setBottom((page.size.y - targetBox.b.y).toInt)
      val a = new org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
      a.setDestination(d)
      a
    }
  }

  /**
   * The overloads pick the link type from the argument types: a URL, a page, or a page with a
   * target box.
   */
  object Link {
    def apply(clickBox: Rect, url: URL) = new LinkToURL(clickBox, url)
    def apply(clickBox: Rect, page: Page) = new LinkToPage(clickBox, page)
    def apply(clickBox: Rect, page: Page, targetBox: Rect) = new LinkToPageRect(clickBox, page, targetBox)
  }

  /** A text field. */
  case class TextField(text:String, box:Rect)

  /**
   * A tree of bookmarks; MarkPage.pg is 1-based, just like PDF.page.
   */
  sealed trait Mark
  case class MarkGroup(title:String, marks:Seq[Mark]) extends Mark
  case class MarkPage(title:String, pg:Int) extends Mark

  object Mark {
    /** Create a group of bookmarks/marks. */
    def apply(title:String, marks:Seq[Mark]) = MarkGroup(title, marks)

    /** Create a page bookmark/mark. */
    def apply(title:String, pg:Int) = MarkPage(title, pg)
    /**
     * Only the page number is kept, so the mark resolves against whatever PDF setBookmarks is
     * called on.
     */
    def apply(title:String, page:Page) = MarkPage(title, page.pg)
  }

  /** For extracting positions of substrings within a page. */
  class PDFTextPositions extends org.apache.pdfbox.text.PDFTextStripper {
    /**
     * Shared across calls and cleared at the start of each extraction, so one instance should run
     * a single extraction at a time.
     */
    private val buf = ArrayBuffer.empty[PDFStringLoc]

    /**
     * Every recorded string is searched on its own, so a match cannot span two strings that the
     * stripper wrote separately.
     */
    def find(page: Page, pat: Regex): Seq[(String, Rect)] =
      textPositionsFrom(page).flatMap(loc => loc.find(pat))

    private def textPositionsFrom(page: Page): Seq[PDFStringLoc] = {
      buf.clear()

      // Sorting by position and limiting the start and end pages to page.pg confine extraction to
      // one page, in reading order.
      setSortByPosition(true)
      setLineSeparator("\n")
      setStartPage(page.pg)
      setEndPage(page.pg)

      // the text itself is collected through writeString
      getText(page.pdf.doc)
      buf.toSeq
    }

    /**
     * PDFTextStripper calls this for each run of text, passing the TextPosition of every glyph;
     * instead of writing output, the override keeps the run together with its positions.
     */
    override
    protected def writeString(found: String, textPositions: java.util.List[org.apache.pdfbox.text.TextPosition]): Unit = {
      buf += PDFStringLoc(found, textPositions.asScala.toSeq)
    }

    case class PDFStringLoc(str: String, charPos: Seq[org.apache.pdfbox.text.TextPosition]) {
      /**
       * The rotation is taken from the direction of the first glyph, converted to degrees.
       */
      private lazy val rotation = charPos.head.getDir.deg

      override
      def toString(): String = {
        if (rotation == 0.deg)
          s"PDFStringLoc($str)"
        else
          s"PDFStringLoc($str, rotation=$rotation)"
      }

      final def find(pat: Regex): Seq[(String, Rect)] = {
        for (m <- pat.findAllMatchIn(str).toSeq) yield
          // m.start and m.end are character offsets into str, and they are used directly as
          // indexes into charPos.
          m.matched -> rectFrom(charPos.slice(m.start, m.end))
      }

      /**
       * The width is the sum of the direction-adjusted glyph widths and the height is the tallest
       * glyph. For unrotated text, getY is a top-left-origin baseline: glyphs at x 100 and y 200
       * with widths 5, 6 and 7 and height 10 give Rect((100,190),(118,200)).
       */
      private def rectFrom(ts: Seq[org.apache.pdfbox.text.TextPosition]): Rect = {
        val w = ts.map(_.getWidthDirAdj).sum
        val h = ts.map(_.getHeight).max
        def r = {
          val x = ts.map(_.getX).min
          val y = ts.map(_.getY).min
          Rect(Vec(x, y-h), Vec(x+w, y))
        }
        def rt = {
          val x = ts.map(_.getX).max
          val y = ts.map(_.getY).max
          Rect(Vec(x-h, y-w), Vec(x, y))
        }
        // If any glyph has a nonzero direction, the rotated box is used, with the width laid along
        // y and the box anchored at the largest x and y.
        if (ts.map(_.getDir).max == 0) r else rt
      }
    }
  }

  /** For creating a Map from index terms to the pages those terms appear on. */
  object PageIndex {
    /**
     * Extracts the text of every page. canonKey normalises each match, so with _.toLowerCase the
     * matches "PDF" and "pdf" become a single key.
     */
    def apply(pdf: PDF, keyPat: Regex, canonKey: String => String = x => x): PageIndex = {
      val pgTags:   Map[Page, Set[String]] =
        pdf.pages.map(page => page -> keyPat.findAllIn(page.text).map(canonKey).toSet).toMap

      // Turns the page-to-keys map around so that each key maps to its pages; the order of pages
      // follows the Map's iteration and not the page number.
      val db = pgTags.
        toSeq.flatMap({case (page, vs) => vs.map(v => (v, page))}).
        groupBy(_._1).view.map({case (k, kvs) => k -> kvs.map(_._2)}).toMap

      new PageIndex(db, keyPat, canonKey)
    }
  }

  /** Indexes a PDF, typically for identifying specific pages with particular content. */
  class PageIndex(db: Map[String, Seq[Page]], val keyPat: Regex, val canonKey: String => String) {
    /**
     * Empty when keyPat matched on no page.
     */
    val pdf: Seq[Page] = db.values.headOption.getOrElse(Nil)

    /** The list of original PDF files for the pages in this PageIndex. */
    lazy val files: Set[File] = db.values.flatMap(ps => ps.map(p => p.pdf.file)).toSet

    /** Write this PageIndex in the Kson format. */
    def saveKson(f: File): File = {
      // Keys are sorted and each one is padded to 15 columns, so "pdf" found on pages 3 and 7
      // becomes "pdf" followed by 13 spaces, then "pg:3, 7".
      val kson =
        db.toSeq.sortBy({case (k, _) => k}).
          map({case (k, pgs)     => f"${k}%-15s pg:${pgs.map(_.pg).mkString(", ")}"}).
          mkString("\n")

      (f companion "kson").out.print(kson)
      // Returns f itself, not the companion file that was written.
      f
    }

    /** Returns the pages containing the given index term. */
    def pages(key: String): Seq[Page] = db.getOrElse(canonKey(key), Nil)

    /**
     * Makes one Highlighter per page that contains the key; each keeps only the matches whose
     * canonical form equals the key's.
     */
    def highlight(key: String): Seq[Highlighter] =
      for (page <- pages(key))
        yield new Highlighter(page, keyPat, canonKey, Some(key))

    /**
     * Renders each page at 100 dpi and opens a separate window for each one.
     */
    def show(key: String): Unit =
      for (h <- highlight(key))
        Img.show(h.img(dpi = 100), s"$key: on page ${h.page.pg} of ${h.page.pdf.file}")
  }

  /** A drawing context for a single page of a PDF document. */
  class DrawContextPDF(page: Page) extends DrawContext {
    /**
     * Opened on first use and appending to the page's existing content; close() must run before
     * the document is saved so that the drawing is written out.
     */
    private lazy val c: org.apache.pdfbox.pdmodel.PDPageContentStream = page.contentStream
    val size = page.size
    /**
     * The page height, used to flip y: with ymax 792, a caller's y of 100 becomes 692 in PDF
     * space.
     */
    val ymax = size.y.toFloat

    // default styles
    private var _useFill             = false
    /**
     * Shapes are neither filled nor stroked until a Fill or Stroke style arrives.
     */
    private var _useStroke           = false
    private var _useClip             = false
    private var _fill: Color         = Grey
    private var _stroke: Color       = Black
    private var _weight: Double      = 1.0
    private var _align: Style.Align  = Style.Align(Style.Left, Style.Bottom)
    private var _font: Style.Font    = Style.Font("Helvetica", 12)
    /**
     * False until the font has been sent to the stream; text drawing sends it lazily.
     */
    private var _isFontSet           = false

    // fonts
    private val fontCache: Cache[Style.Font, org.apache.pdfbox.pdmodel.font.PDType1Font] = Cache { font =>
      import org.apache.pdfbox.pdmodel.font.PDType1Font._
      // Font names are matched case-insensitively to standard Type1 fonts, and unknown names fall
      // back to Helvetica. Because the cache key is the whole Font, every size is cached
      // separately.
      font.name.toLowerCase match {
        case "sans-serif" | "helv"    | "sans"  | "helvetica" => HELVETICA
        case "monospace"  | "mono"    | "fixed" | "courier"   => COURIER
        case "serif"      | "times"                           => TIMES_ROMAN
        case _                                                 => HELVETICA
      }
    }

    def ! (r: Rect): Unit = {
      // addRect expects the lower-left corner plus a width and height. Passing the flipped
      // top-left corner with a negative height covers the same area: for (10,20) with size
      // (100,50) on a page 792 high, y runs from 772 down to 722.
      c.addRect(r.a.x.toFloat, (size.y-r.a.y).toFloat, r.size.x.toFloat, -r.size.y.toFloat)
      autoFillOrStroke()
    }

    def close(): Unit = {
      c.close()
    }

    def ! (s: Link): Unit = {
      // Links are annotations rather than page content, so they bypass c and ignore the current
      // styles.
      s.addTo(page)
    }

    def ! (s: Line): Unit = {
      c.moveTo(s.a.x.toFloat, ymax - s.a.y.toFloat)
      c.lineTo(s.b.x.toFloat, ymax - s.b.y.toFloat)
      // Lines are stroked no matter what _useStroke says.
      c.stroke()
    }

    def ! (s: Ellipse): Unit = ???

    def ! (s: Circ): Unit = {
      val k = 0.5522848f // (4/3) * tan(Pi/(2*4)) = 4 * (sqrt(2) - 1)/3
      val cx = s.c.x.toFloat
      val cy = (size.y - s.c.y).toFloat
      val r  = s.r.toFloat

      // Draws four cubic Béziers, one per quarter circle, going from the left point to the top,
      // the right, the bottom and back to the left in PDF's y-up space.
      c.moveTo(cx - r, cy)
      c.curveTo(cx - r, cy + k * r, cx - k * r, cy + r, cx, cy + r)
      c.curveTo(cx + k * r, cy + r, cx + r, cy + k * r, cx + r, cy)
      c.curveTo(cx + r, cy - k * r, cx + k * r, cy - r, cx, cy - r)
      c.curveTo(cx - k * r, cy - r, cx - r, cy - k * r, cx - r, cy)
      autoFillOrStroke()
    }

    def ! (s: Text): Unit = {
      val x = s.pos.x.toFloat
      val y = (size.y - s.pos.y).toFloat
      val ts = textSize(s, _font)
      val w = ts.x.toFloat
      val h = ts.y.toFloat
      // Aligns the text around pos. For text 60 wide and 12 high with Center and Midline, drawing
      // starts 30 to the left of the flipped anchor and 6 below it. Here h is the font size.
      val shiftX = _align.horz match {
        case Style.Left   => 0
        case Style.Center => w/2
        case Style.Right  => w
      }
      val shiftY = _align.vert match {
        case Style.Top    => h
        case Style.Midline=> h/2
        case Style.Bottom => 0
      }

      // The font is first sent to the stream here, because text cannot be shown without one.
      if (!_isFontSet)
        this ! _font

      c.beginText()
      c.newLineAtOffset(x - shiftX, y - shiftY)
      c.showText(s.value)
      c.endText()
    }

    def ! (s: TextField): Unit = {
      // Colour components are divided by 255, so a fill of (255,0,0) gives "1.0 0.0 0.0 rg".
      val defaultAppearanceString = s"/Helv ${_font.size} Tf ${_fill.r/255.0} ${_fill.g/255.0} ${_fill.b/255.0} rg"
      // The document's form is made on the first call; later fields are added to it.
      val form = Option(page.pdf.doc.getDocumentCatalog.getAcroForm).getOrElse(new org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm(page.pdf.doc))
      page.pdf.doc.getDocumentCatalog.setAcroForm(form)

      val resources = new org.apache.pdfbox.pdmodel.PDResources
      val font = org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA
      resources.put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"), font)
      // The form's default resources are replaced on every call by a set that holds only Helvetica
      // under the name Helv, which the appearance string refers to.
      form.setDefaultResources(resources)
      form.setDefaultAppearance(defaultAppearanceString)

      val textBox = new org.apache.pdfbox.pdmodel.interactive.form.PDTextField(form)
      textBox.setPartialName("pg-"+page.pg+"-textfield")
      textBox.setDefaultAppearance(defaultAppearanceString)
      form.getFields.add(textBox)

      // The widget is placed with the same y-flip as links, then registered both on the page and
      // as one of the page's annotations.
      val w = textBox.getWidgets.get(0)
      val r = new org.apache.pdfbox.pdmodel.common.PDRectangle
      r.setLowerLeftX(s.box.a.x.toFloat)
      r.setLowerLeftY((size.y - s.box.b.y).toFloat)
      r.setUpperRightX(s.box.b.x.toFloat)
      r.setUpperRightY((size.y - s.box.a.y).toFloat)
      w.setRectangle(r)
      w.setPage(page.docPage)
      w.setPrinted(true)
      page.docPage.getAnnotations.add(w)

      // The PDF quadding values are 0 for left, 1 for centred and 2 for right.
      val q = _align.horz match {
        case Style.Left   => 0
        case Style.Center => 1
        case Style.Right  => 2
      }
      textBox.setQ(q)

      // At font size 12, a box taller than 18 points holds multiline text.
      val useMultiline = s.box.height > 1.5*(_font.size)
      textBox.setMultiline(useMultiline)

      textBox.setValue(s.text)
    }

    /**
     * Clipping takes precedence over painting. If neither fill nor stroke is on, the path is built
     * but never painted.
     */
    private def autoFillOrStroke(): Unit = {
      if (_useClip)                     c.clip()
      else if (_useFill && _useStroke)  c.fillAndStroke()
      else if (_useFill)                c.fill()
      else if (_useStroke)              c.stroke()
    }

    def ! (p: Path): Unit = {
      // The first vertex contributes only its last point, which becomes the start of the path.
      val head = p.vertices.head.last
      val rest = p.vertices.tail

      c.moveTo(head.x.toFloat, ymax - head.y.toFloat)
      for (v <- rest) v match {
        case v: Vec =>
          c.lineTo(v.x.toFloat, ymax - v.y.toFloat)

        case BezierVertex(ca, cb, b) =>
          c.curveTo(ca.x.toFloat, ymax - ca.y.toFloat,
                    cb.x.toFloat, ymax - cb.y.toFloat,
                    b.x.toFloat, ymax - b.y.toFloat)
      }
      if (p.isClosed)
        c.closePath()

      autoFillOrStroke()
    }

    // TODO: support repositioning, scaling: follow ! (s: Img)
    def ! (s: Clip): Unit = {
      // The flag lasts for a single path, which is forced closed. In PDF the clip then stays in
      // force until the graphics state is restored, for example at the end of a style block.
      _useClip = true
      this ! s.path.copy(closed = true)
      _useClip = false
    }

    def remote(video: Video): MediaRemote = ???

    def ! (s: Video): Unit = ???

    def ! (s: Html): Unit = ???

    def ! (s: Svg): Unit = ???

    private def rawImageOf(img: Img): org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject = img match {
      // AWT images are encoded losslessly. File images are looked up by the extensions listed, and
      // .get throws if no matching input is found.
      case img: ImgAwt =>
        org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory.createFromImage(page.pdf.doc, img.img)
      case img: ImgFile =>
        val exts = "png jpg jpeg tiff tif gif bmp".split(" ").toList
        val ba = Img.findInput(img.file, exts).map(_.toByteArray).get
        org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject.createFromByteArray(page.pdf.doc, ba, img.file.name)
      case _ => ???
    }

    /** Returns coordinates suitable for calling drawImage.
     *  @return (x, y, w, h) */
    private def imgFitIn(rawSize: Vec, targetBox: Rect): (Float, Float, Float, Float) = {
      // The returned y is the bottom edge in PDF space: with ymax 792, a fitted box whose top is
      // at 100 and whose height is 200 gives y = 492.
      val rawBox = Rect(Vec.zero, rawSize)
      val box = rawBox.fitIn(targetBox)
      val x = box.a.x.toFloat
      val h = box.height.toFloat
      val w = box.width.toFloat
      val y = ymax - box.a.y.toFloat - h
      (x, y, w, h)
    }

    // TODO: return PDF drawing as an Img so that it can be repositioned, scaled, layered, etc.
    def ! (s: Img): Unit = s match {
      // Imports the source page as a form, moves it to the fitted box's lower left and scales it
      // evenly by the ratio of widths; a page 612 wide fitted into 306 is drawn at scale 0.5.
      case ImgPDF(srcPage, targetBox) =>
        val (x, y, w, _) = imgFitIn(srcPage.size, targetBox)
        val scale = w / srcPage.size.x.toFloat

        val layer = new org.apache.pdfbox.multipdf.LayerUtility(page.pdf.doc)
        val form  = layer.importPageAsForm(srcPage.pdf.doc, srcPage.pg-1)

        val matrix = new org.apache.pdfbox.util.Matrix
        matrix.translate(x, y)
        matrix.scale(scale, scale)

        // Saving and restoring the graphics state keeps the matrix from affecting anything drawn
        // later.
        c.saveGraphicsState()
        c.transform(matrix)
        c.drawForm(form)
        c.restoreGraphicsState()

      case s =>
        val raw = rawImageOf(s)
        // An ImgAwt reports its own raw size; any other image uses the pixel size of the decoded
        // XObject.
        val rawSize = s match {
          case s: ImgAwt => s.rawSize
          case s: Img    => Vec(raw.getWidth, raw.getHeight)
        }
        val (x, y, w, h) = imgFitIn(rawSize, s.box)
        c.drawImage(raw, x, y, w, h)
    }

    def ! (s: Arc): Unit = ???

    def ! (s: Tri): Unit = {
      c.moveTo(s.a.x.toFloat, ymax - s.a.y.toFloat)
      c.lineTo(s.b.x.toFloat, ymax - s.b.y.toFloat)
      c.lineTo(s.c.x.toFloat, ymax - s.c.y.toFloat)
      // The path returns to the first corner before closePath, so a stroke meets cleanly at a.
      c.lineTo(s.a.x.toFloat, ymax - s.a.y.toFloat)
      c.closePath()
      autoFillOrStroke()
    }

    def ! (s: Poly): Unit = {
      // As in Path, the first vertex contributes only its last point as the start.
      val head = s.vertices.head.last
      c.moveTo(head.x.toFloat, ymax - head.y.toFloat)
      s.vertices.tail.foreach(v => c.lineTo(v.x.toFloat, ymax - v.y.toFloat))
      c.closePath()
      autoFillOrStroke()
    }

    def ! (s: Star): Unit = ???
    
    def ! (p: Style.Rotate): Unit = ???
    def ! (p: Style.ScaleProperty): Unit = ???
    def ! (p: Style.Translate): Unit = ???

    private def setAlphas(): Unit = {
      // Alpha components from 0 to 255 become constant alpha values, so 255 gives 1.0 and 100
      // gives about 0.39. Only the colours currently in use are written. When both alphas are 0
      // nothing is written, and any earlier alpha stays in effect.
      if (_fill.a != 0 || _stroke.a != 0) {
        val gs = new org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
        gs.setAlphaSourceFlag(false)
        if (_useFill)
          gs.setNonStrokingAlphaConstant(_fill.a.toFloat / 255)
        if (_useStroke)
          gs.setStrokingAlphaConstant(_stroke.a.toFloat / 255)
        c.setGraphicsStateParameters(gs)
      }
    }

    /**
     * Alignment is only recorded here and is applied when text is drawn. Font and Weight are
     * written to the stream at once, which opens it if it is not open yet.
     */
    def ! (p: Style.Align)      = _align  = p
    def ! (p: Style.Font)       = { _font = p; c.setFont(fontCache(p), p.size.toFloat); _isFontSet = true }
    def ! (p: Style.Weight)     = { _weight = p.value;  c.setLineWidth(p.value.toFloat) }
    /**
     * Turning stroke or fill off clears only the flag; the stored colour stays.
     */
    def ! (p: Style.StrokeNone.type) = _useStroke   = false
    def ! (p: Style.FillNone.type)   = _useFill     = false

    def ! (p: Style.Stroke) = {
      _useStroke = true
      _stroke = p.c
      c.setStrokingColor(p.c.toAwt)
      setAlphas()
    }

    def ! (p: Style.Fill) = {
      _useFill = true
      _fill = p.c
      c.setNonStrokingColor(p.c.toAwt)
      setAlphas()
    }

    /**
     * Paints the screen area with a Fill of the background colour, and that Fill also becomes the
     * current fill style.
     */
    def ! (p: Style.Background) = this ! screen ~ Style.Fill(p.c)

    def fill  = Option(_fill)
    def stroke= Option(_stroke)
    def weight= _weight

    /**
     * The content stream's state is restored, and with it _font and _isFontSet; _fill, _stroke and
     * the use flags keep what f set.
     */
    def style(f: => Unit): Unit = {
      // restoreGraphicsState also reverts the stream's font, so the fields are restored with it;
      // that way _isFontSet correctly tells whether the font has to be sent again.
      val (font, isFontSet) = (_font, _isFontSet)
      c.saveGraphicsState()
      f
      c.restoreGraphicsState()
      _font = font; _isFontSet = isFontSet
    }

    def textSize(text: Text, font: Style.Font): Vec = {
      val pdFont = fontCache(font)
      // Type1 widths are in thousandths of the font size: 2780 units at size 12 give 33.36. The
      // height is the font size itself, not a measured value.
      val w = pdFont.getStringWidth(text.value) / 1000f * font.size
      val h = font.size
      Vec(w, h)
    }
  }

  /** For highlighting all occurrences of a pattern on a page. */
  class Highlighter(val page: Page, keyPat: Regex, canonKey: String => String, keyOpt: Option[String]) {
    /**
     * Lazy, so the search runs only on first use. It also has to be lazy because tposExtractor is
     * declared further down and is still unset while the constructor runs.
     */
    lazy val highlights: Seq[(String, Rect)] = {
      val hs = tposExtractor.find(page, keyPat)
      keyOpt match {
        case None => hs
        case Some(key) =>
          val c = canonKey(key)
          hs.filter({case (k, _) => canonKey(k) == c})
      }
    }

    private val tposExtractor = new PDFTextPositions()

    /** Renders this page with the matched patterns filled in translucent red. */
    def img(dpi: Int): java.awt.image.BufferedImage = {
      // Fills each box with the colour that imgWith sets, red at alpha 100.
      imgWith(dpi){ case (_ , r, g) => g.fill(r.toAwt) }
    }

    /** Renders this page, calling drawFunc for each match with its box in image coordinates. */
    def imgWith(dpi: Int)(drawFunc: (String, Rect, java.awt.Graphics2D) => Unit): java.awt.image.BufferedImage = {
      val pageImg = page.img(dpi)
      // Converts points to pixels using one factor for both axes: at 100 dpi a page 612 wide
      // renders about 850 pixels wide, giving roughly 1.389.
      val xScale  = pageImg.getWidth / page.size.x

      val g = pageImg.createGraphics
      g setColor Color.Red.alpha(100).toAwt
      highlights.foreach { case (k,r) =>
        // scale the match from page to image coordinates
        val scaledRect = Rect((r.a * xScale) ~> (r.size * xScale)) 
        // The graphics context is disposed of only after every match has been drawn; the image
        // stays valid and is returned.
        drawFunc(k, scaledRect, g)
      }
      g.dispose
      pageImg
    }
  }

  /** Standard page sizes. */
  object Page {
    /**
     * Turns a PDFBox rectangle into a Vec of its width and height in points.
     */
    private def toVec(r: org.apache.pdfbox.pdmodel.common.PDRectangle): Vec = Vec(r.getWidth, r.getHeight)

    /** 8.5 by 11 inches */
    val letter    = toVec(org.apache.pdfbox.pdmodel.common.PDRectangle.LETTER)
    /**
     * Portrait is letter; landscape swaps its width and height.
     */
    val portrait  = letter
    val landscape = letter.swap

    /** A4 paper: 210 by 297 mm */
    val a4        = toVec(org.apache.pdfbox.pdmodel.common.PDRectangle.A4)
  }

  /** A page within a PDF document. */
  case class Page(pdf: PDF, pg: Int) {
    /** Returns the text on this page. */
    def text: String = {
      // Every call creates a new stripper, so repeated calls extract the text again.
      val s = new org.apache.pdfbox.text.PDFTextStripper
      s.setSortByPosition(true)
      s.setLineSeparator("\n")
      s.setStartPage(pg)
      s.setEndPage(pg)
      s.getText(pdf.doc)
    }

    /** Prints the text on this page. */
    def cat(): Unit = {
      println(s"==== (${pdf.file}) pg $pg ====\n$text\n")
    }

    private lazy val APPEND = org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode.APPEND
    private[PDF] lazy val contentStream: org.apache.pdfbox.pdmodel.PDPageContentStream =
      // Opened in append mode with compression on; since it is a lazy val of this Page value, two
      // Page values for the same page each open their own stream.
      new org.apache.pdfbox.pdmodel.PDPageContentStream(pdf.doc, docPage, APPEND, true)
    /**
     * PDFBox pages are 0-based, while pg is 1-based.
     */
    private[PDF] lazy val docPage      = pdf.doc.getPage(pg - 1)

    /**
     * The media box gives the page size in PDF points, and the drawing and link code flips y
     * against its height.
     */
    lazy val size: Vec = Vec(docPage.getMediaBox.getWidth, docPage.getMediaBox.getHeight)
    lazy val rect      = Rect(0.xy, size)

    /** Show this page. */
    def show(): Unit = {
      val image = img()
      Img.show(image, f"pg:$pg%s of ${pdf.file}%s").toFront
    }

    /** @return an image of this page at the specified resolution (in dots-per-inch). */
    def img(dpi:Int = 72): java.awt.image.BufferedImage = {
      val pdfRenderer   = new org.apache.pdfbox.rendering.PDFRenderer(pdf.doc)
      val imgType       = org.apache.pdfbox.rendering.ImageType.RGB

      // The page is rendered in RGB at the given dpi, using a 0-based index, with a new renderer
      // made on each call.
      pdfRenderer.renderImageWithDPI(pg - 1, dpi, imgType)
    }

    /** Writes a PNG of this page at the specified resolution (in dots-per-inch). */
    def png(dpi:Int = 72): File = {
      // The page number is zero-padded to three digits: basename "report" with pg 7 gives
      // "report-007.png".
      val imgFile = File(f"${pdf.file.basename}%s-${pg}%03d.png")
      val buf     = img(dpi)

      javax.imageio.ImageIO.write(buf, "PNG", imgFile)
      imgFile
    }

    /** For highlighting all occurrences of pat. */
    def highlight(pat: Regex) = new Highlighter(this, pat, x => x, None)
  }
}

/** An image of a PDF page, drawn into the given box. */
case class ImgPDF(page: PDF.Page, box: Rect) extends Img {
  /**
   * Keeps the same page and only replaces the box it is drawn into.
   */
  override def moveTo(thatBox: Rect) = copy(box = thatBox)

  /**
   * DrawContextPDF sends this to its ImgPDF case, which imports the page as a form instead of
   * rasterising it.
   */
  def draw(implicit g: DrawContext): Unit = g ! this

  /**@return page size at 100% zoom */
  def rawSize: Vec = page.size

  /**
   * Rasterises the page at 100 dpi.
   */
  def toAwt: java.awt.image.BufferedImage = page.img(dpi=100)
}
