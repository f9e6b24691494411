/*
 * Runs sketches in JavaFX windows. DrawContextFXApp starts the toolkit and builds a stage with a
 * canvas that resizes with the window. It routes mouse, touch, scroll, drag and key events to a
 * DrawContextFX, and an AnimationTimer calls each of the app's draw functions once per frame.
 * DrawContextFX keeps fill, stroke, weight and font in its own fields next to the GraphicsContext
 * state, so style can restore both around a body. The companion copies pixels between JavaFX and
 * AWT images for snapshots, saving and drawing images.
 */
package cc.drx

import javafx.application.Platform
import javafx.scene.canvas.Canvas
import javafx.scene.input.{DragEvent, KeyEvent, MouseEvent, ScrollEvent, TouchEvent, TransferMode}
import javafx.scene.layout.Pane
import javafx.scene.paint.{Color => FXColor}
import javafx.scene.text.{Font => FXFont, TextAlignment}
import javafx.stage.Stage
import java.awt.image.BufferedImage
import Style._
import JavaFX.EventHandler

/**
 * Starts the JavaFX toolkit once per JVM and opens a window for each SketchAppFX launched. The
 * toolkit can't restart, so it stays up while the program's main thread runs; once main has ended,
 * closing the last window ends it, and so the JVM.
 */
object DrawContextFXApp {
  /**
   * Only the launch that flips this from false to true calls Platform.startup, because JavaFX
   * throws if startup is called a second time.
   */
  private val started = new java.util.concurrent.atomic.AtomicBoolean(false)
  /**
   * The startup callback releases this latch once the toolkit runs, and every launch waits on it
   * before queueing work with runLater.
   */
  private val ready = new java.util.concurrent.CountDownLatch(1)
  private val windows = new java.util.concurrent.atomic.AtomicInteger
  /**
   * Looked up once, by the name "main", when the object is first used; if no such thread exists,
   * exitIfDone treats main as already ended.
   */
  private val mainThread = Thread.getAllStackTraces.keySet.asScala.find(_.getName == "main")
  /**
   * This runs on the JavaFX thread, both from the watcher and from each window's hidden handler,
   * so whichever of the two happens last ends the toolkit.
   */
  private def exitIfDone(): Unit = if (!mainThread.exists(_.isAlive) && windows.get == 0) Platform.exit()

  /** Opens a window for app and returns once it is closed. */
  def launch(app: SketchAppFX, args: Array[String]): Unit = {
    // The count rises before startup, so a watcher that sees main end during startup still finds
    // this window pending and does not exit.
    windows.incrementAndGet()
    if (started.compareAndSet(false, true)) {
      // Without this, JavaFX would exit when the last window closes even while main still runs,
      // and a later launch could not restart it.
      Platform.setImplicitExit(false)
      Platform.startup(() => ready.countDown())
      // The watcher waits for main to finish and then re-checks on the JavaFX thread; as a daemon
      // it never keeps the JVM alive itself.
      val watcher = new Thread(() => { mainThread.foreach(_.join()); Platform.runLater(() => exitIfDone()) })
      watcher.setDaemon(true)
      watcher.start()
    }
    ready.await()
    val closed = new java.util.concurrent.CountDownLatch(1)
    // The window is built on the JavaFX thread. On hiding, the count drops before closed is
    // released, and the exit check is queued after both.
    Platform.runLater(() => open(app, new Stage).setOnHidden(EventHandler { _ =>
      windows.decrementAndGet(); closed.countDown(); Platform.runLater(() => exitIfDone())
    }))
    // This blocks the caller until the window hides, so launch must be called off the JavaFX
    // thread, which would otherwise never get to run open.
    closed.await()
  }

  /**
   * Settings go to the stage before the scene exists and to the scene after it is built; the 640
   * by 480 canvas only sets the initial size.
   */
  private def open(app: SketchAppFX, stage: Stage): Stage = {
    app.applySettings(stage)
    val canvas = new Canvas(640, 480)
    val scene = new javafx.scene.Scene(new Pane(canvas), 640, 480)
    app.applySettings(scene)
    // Binding the canvas to the scene size makes it follow window resizes, so size reports the
    // current drawable area.
    canvas.widthProperty.bind(scene.widthProperty)
    canvas.heightProperty.bind(scene.heightProperty)
    val g = new DrawContextFX(canvas, stage)

    def at(e: MouseEvent) = Vec(e.getX, e.getY)
    def touches(e: TouchEvent) = e.getTouchPoints.asScala.toList.map(p => Vec(p.getX, p.getY))
    // When the dragboard holds files, their paths come one per line; otherwise its string, or ""
    // if it has none.
    def dropped(e: DragEvent) = {
      val b = e.getDragboard
      if (b.hasFiles) b.getFiles.asScala.mkString("\n") else Option(b.getString).getOrElse("")
    }
    canvas.setOnMouseMoved(EventHandler { e: MouseEvent => g.mouseMoved(at(e)) })
    canvas.setOnMouseClicked(EventHandler { e: MouseEvent => g.mouseClicked(at(e)) })
    canvas.setOnMousePressed(EventHandler { e: MouseEvent => g.mousePressed(at(e)) })
    canvas.setOnMouseReleased(EventHandler { e: MouseEvent => g.mouseReleased(at(e)) })
    // A drag also reports a move, so the mouse position stays current while a button is held.
    canvas.setOnMouseDragged(EventHandler { e: MouseEvent => g.mouseMoved(at(e)); g.mouseDragged(at(e)) })
    canvas.setOnTouchPressed(EventHandler { e: TouchEvent => g.touchPressed(touches(e)) })
    canvas.setOnTouchMoved(EventHandler { e: TouchEvent => g.touchMoved(touches(e)) })
    canvas.setOnTouchReleased(EventHandler { e: TouchEvent => g.touchReleased(touches(e)) })
    canvas.setOnScroll(EventHandler { e: ScrollEvent => g.scrollMoved(Vec(e.getDeltaX, e.getDeltaY)) })
    // Accepting every transfer mode on drag-over is what lets JavaFX deliver the later DragDropped
    // event.
    canvas.setOnDragOver(EventHandler { e: DragEvent => e.acceptTransferModes(TransferMode.ANY: _*); g.dragOver(dropped(e)) })
    canvas.setOnDragDropped(EventHandler { e: DragEvent => g.dragDropped(dropped(e)); e.setDropCompleted(true) })
    // Keys are handled on the scene and reach it through the canvas focus requested in the last
    // steps of open.
    scene.setOnKeyPressed(EventHandler { e: KeyEvent => g.keyPressed(Keyboard.KeyCode.fromFX(e.getCode)) })
    scene.setOnKeyReleased(EventHandler { e: KeyEvent => g.keyReleased(Keyboard.KeyCode.fromFX(e.getCode)) })

    val timer = new javafx.animation.AnimationTimer {
      def handle(now: Long): Unit = {
        // Each draw function runs inside style, so its style changes do not leak into the next
        // function; a thrown error is printed and the remaining functions still run.
        for (f <- app.drawFunctions) g.style { Try(f(g)).failed.foreach(e => Console.err.println(s"Error in a draw function: $e")) }
        g.frameFinished()
      }
    }
    // Stopping the timer on hiding ensures no frame draws into a closed window.
    stage.setOnHiding(EventHandler { _ => timer.stop() })
    stage.setScene(scene)
    stage.show()
    canvas.requestFocus()
    timer.start()
    stage
  }
}

/** Draws on a JavaFX canvas. */
class DrawContextFX(canvas: Canvas, stage: Stage) extends DrawContext {
  /**
   * Fill, stroke, weight and font are mirrored in fields because the GraphicsContext cannot
   * express "no fill" or "no stroke"; paint consults the fields.
   */
  private val gc = canvas.getGraphicsContext2D
  private var _fill: Option[Color] = Some(Grey)
  private var _stroke: Option[Color] = Some(Black)
  private var _weight = 1.0
  private var _font = Font("Helvetica", 12)
  // Pushes the starting colors into the GraphicsContext so the fields and the context agree from
  // the start.
  this ! Fill(Grey)
  this ! Stroke(Black)
  this ! Default

  def size: Vec = Vec(canvas.getWidth, canvas.getHeight)
  /**
   * Alpha 0 to 255 maps onto JavaFX opacity 0 to 1; for example, a = 51 gives 0.2.
   */
  private def fx(c: Color) = FXColor.rgb(c.r, c.g, c.b, c.a / 255.0)
  private def fxFont(f: Font) = FXFont.font(f.name, f.size)
  /**
   * Both arguments are by-name, so a fill or stroke call runs only while that color is set.
   */
  private def paint(fill: => Unit, stroke: => Unit): Unit = {
    if (_fill.isDefined) fill
    if (_stroke.isDefined) stroke
  }

  /**
   * The transform is reset inside save and restore, so the whole canvas is covered whatever
   * translate, scale or rotate is in effect.
   */
  def !(p: Background): Unit = {
    gc.save()
    gc.setTransform(new javafx.scene.transform.Affine)
    gc.setFill(fx(p.c))
    gc.fillRect(0, 0, canvas.getWidth, canvas.getHeight)
    gc.restore()
  }
  def !(p: Fill): Unit = { _fill = Some(p.c); gc.setFill(fx(p.c)) }
  def !(p: Stroke): Unit = { _stroke = Some(p.c); gc.setStroke(fx(p.c)) }
  /**
   * Only the field is cleared; the context keeps its old color, but paint skips the fill.
   */
  def !(p: FillNone.type): Unit = _fill = None
  def !(p: StrokeNone.type): Unit = _stroke = None
  def !(p: Weight): Unit = { _weight = p.value; gc.setLineWidth(p.value) }
  def fill: Option[Color] = _fill
  def stroke: Option[Color] = _stroke
  def weight: Double = _weight
  def !(p: Font): Unit = { _font = p; gc.setFont(fxFont(p)) }
  def !(p: Align): Unit = {
    gc.setTextAlign(p.horz match { case Left => TextAlignment.LEFT; case Center => TextAlignment.CENTER; case Right => TextAlignment.RIGHT })
    gc.setTextBaseline(p.vert match { case Top => javafx.geometry.VPos.TOP; case Midline => javafx.geometry.VPos.CENTER; case Bottom => javafx.geometry.VPos.BOTTOM })
  }
  def !(p: Translate): Unit = gc.translate(p.t.x, p.t.y)
  def !(p: ScaleProperty): Unit = gc.scale(p.t.x, p.t.y)
  def !(p: Rotate): Unit = gc.rotate(p.r.deg)

  /**
   * The first vertex's last point starts the path. A later BezierVertex becomes a cubic curve, and
   * any other vertex becomes a line to its last point.
   */
  def !(p: Path): Unit = {
    gc.beginPath()
    val head = p.vertices.head.last
    gc.moveTo(head.x, head.y)
    p.vertices.tail.foreach {
      case BezierVertex(ca, cb, b) => gc.bezierCurveTo(ca.x, ca.y, cb.x, cb.y, b.x, b.y)
      case v                       => gc.lineTo(v.last.x, v.last.y)
    }
    if (p.isClosed) gc.closePath()
    paint(gc.fill(), gc.stroke())
  }
  /**
   * The oval's bounding box is the circle's square; a centre at (10,10) with r = 5 gives the box
   * (5,5) to (15,15).
   */
  def !(p: Circ): Unit = paint(gc.fillOval(p.c.x - p.r, p.c.y - p.r, 2 * p.r, 2 * p.r), gc.strokeOval(p.c.x - p.r, p.c.y - p.r, 2 * p.r, 2 * p.r))
  /**
   * Translating before rotating turns the oval about its own centre; save and restore keep the
   * outer transform intact.
   */
  def !(p: Ellipse): Unit = {
    gc.save()
    gc.translate(p.c.x, p.c.y)
    gc.rotate(p.angle.deg)
    paint(gc.fillOval(-p.r.x, -p.r.y, 2 * p.r.x, 2 * p.r.y), gc.strokeOval(-p.r.x, -p.r.y, 2 * p.r.x, 2 * p.r.y))
    gc.restore()
  }
  def !(p: Rect): Unit = paint(gc.fillRect(p.a.x, p.a.y, p.width, p.height), gc.strokeRect(p.a.x, p.a.y, p.width, p.height))
  def !(p: Line): Unit = gc.strokeLine(p.a.x, p.a.y, p.b.x, p.b.y)
  def !(p: Poly): Unit = {
    val (xs, ys) = (p.vertices.map(_.x).toArray, p.vertices.map(_.y).toArray)
    paint(gc.fillPolygon(xs, ys, xs.length), gc.strokePolygon(xs, ys, xs.length))
  }
  def !(p: Tri): Unit = this ! Poly(Seq(p.a, p.b, p.c))
  def !(p: Arc): Unit = {
    val (x, y, w, h) = (p.c.x - p.r.x, p.c.y - p.r.y, 2 * p.r.x, 2 * p.r.y)
    paint(gc.fillArc(x, y, w, h, p.start.deg, p.extent.deg, javafx.scene.shape.ArcType.ROUND),
          gc.strokeArc(x, y, w, h, p.start.deg, p.extent.deg, javafx.scene.shape.ArcType.ROUND))
  }
  def !(p: Text): Unit = gc.fillText(p.value, p.pos.x, p.pos.y)
  /**
   * This measures the layout bounds of an offscreen Text node in the given font, not in the
   * current _font.
   */
  def textSize(text: Text, font: Font): Vec = {
    val t = new javafx.scene.text.Text(text.value)
    t.setFont(fxFont(font))
    val b = t.getLayoutBounds
    Vec(b.getWidth, b.getHeight)
  }
  /**
   * This makes 2n points that alternate r1 at even i and r2 at odd i, spaced π/n radians apart
   * from −π/2; with n = 5, that is ten points 36° apart.
   */
  def !(p: Star): Unit = this ! Poly((0 until 2 * p.n).map { i =>
    val r = if (i % 2 == 0) p.r1 else p.r2
    p.c + Vec.polar(r, Angle(i * pi / p.n - pi / 2))
  })
  override def !(s: Bezier): Unit = this ! Path(Seq(s.a, BezierVertex(s.ca, s.cb, s.b)))
  override def !(s: Polys): Unit = s.polys.foreach(this ! _)
  override def !(s: SvgPath): Unit = { gc.beginPath(); gc.appendSVGPath(s.d); paint(gc.fill(), gc.stroke()) }
  def remote(p: Video): MediaRemote = ???
  def !(p: Video): Unit = ???
  def !(p: Svg): Unit = ???
  def !(p: Html): Unit = ???
  /**
   * An ImgFile is loaded from disk and an ImgAwt is converted; other kinds draw nothing. The
   * picture is scaled by fitIn to fit inside p.box.
   */
  def !(p: Img): Unit = {
    val image = p match {
      case i: ImgFile => JavaFX.loadImage(i.file)
      case i: ImgAwt  => Some(DrawContextFX.toFX(i.img))
      case _          => None
    }
    for (im <- image) {
      val box = Rect(Vec.zero, Vec(im.getWidth, im.getHeight)).fitIn(p.box)
      gc.drawImage(im, box.a.x, box.a.y, box.width, box.height)
    }
  }

  /**
   * The finally block restores the context and the fields even when body throws, which keeps each
   * draw function's style separate.
   */
  def style(body: => Unit): Unit = {
    val (fill0, stroke0, weight0, font0) = (_fill, _stroke, _weight, _font)
    gc.save()
    try body finally {
      gc.restore()
      _fill = fill0; _stroke = stroke0; _weight = weight0; _font = font0
    }
  }

  /** The canvas as an image; off the JavaFX thread it waits for that thread to take it. */
  override def snapshot(size: Vec): Img = {
    // canvas.snapshot must run on the JavaFX thread, so other threads hand it there through a
    // FutureTask and block in get until it is done.
    def take = ImgAwt(DrawContextFX.toAwt(canvas.snapshot(null, null)), Rect(Vec.zero, size))
    if (Platform.isFxApplicationThread) take
    else {
      val task = new java.util.concurrent.FutureTask[Img](() => take)
      Platform.runLater(task)
      task.get()
    }
  }
  override def save(img: Img, file: File): Try[File] = img match {
    // ImageIO.write returns false when no writer takes the image, which leads to the retry with an
    // opaque copy.
    case ImgAwt(bi, _) => file.mkParents.flatMap { f => Try {
      // a format without alpha, such as JPEG, is written from an opaque copy
      if (javax.imageio.ImageIO.write(bi, f.ext, f) || javax.imageio.ImageIO.write(DrawContextFX.opaque(bi), f.ext, f)) f
      else throw new IllegalArgumentException(s"no image writer for ${f.ext}")
    } }
    case _             => Failure(new IllegalArgumentException(s"only an ImgAwt can be saved, not $img"))
  }
  override def save(file: File): Try[File] = save(snapshot, file)

  /**
   * Queued with runLater, so any thread can call it; closing the window fires the hidden handler
   * set in launch.
   */
  def close(): Unit = Platform.runLater(() => stage.close())
}

object DrawContextFX {
  /**
   * Copies pixel by pixel as ARGB ints; fractional image sizes are cut down to whole pixels.
   */
  private def toAwt(im: javafx.scene.image.Image): BufferedImage = {
    val (w, h) = (im.getWidth.toInt, im.getHeight.toInt)
    val bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    val reader = im.getPixelReader
    for (y <- 0 until h; x <- 0 until w) bi.setRGB(x, y, reader.getArgb(x, y))
    bi
  }
  /**
   * Drawing onto a TYPE_INT_RGB image drops the alpha channel.
   */
  private def opaque(bi: BufferedImage): BufferedImage = {
    val rgb = new BufferedImage(bi.getWidth, bi.getHeight, BufferedImage.TYPE_INT_RGB)
    rgb.createGraphics.drawImage(bi, 0, 0, null)
    rgb
  }
  private def toFX(bi: BufferedImage): javafx.scene.image.Image = {
    val im = new javafx.scene.image.WritableImage(bi.getWidth, bi.getHeight)
    val writer = im.getPixelWriter
    for (y <- 0 until bi.getHeight; x <- 0 until bi.getWidth) writer.setArgb(x, y, bi.getRGB(x, y))
    im
  }
}
