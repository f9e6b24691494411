/*
 * Abstract drawing surface: a backend feeds input events (mouse, touch, scroll, drag-and-drop,
 * keys) into the event methods, which keep the latest positions in private state that drawing code
 * reads back through accessors such as mouse, press, drag and touch. The backend calls
 * frameFinished once per rendered frame to advance the frame counter and the timing behind fps and
 * onInit. Drawing goes through overloaded ! methods: primitive shapes and style properties are
 * left abstract for the backend, while arrows, styles, transforms, groups and axes are built from
 * those primitives here. Alignment is held locally and pushed to the backend as a single Align
 * value.
 */
package cc.drx

import scala.util._
import Style._

/**
 * The drawing functions a backend must implement to get
 * a fully functional DX library.
 */
abstract class DrawContext {
  def size: Vec
  def screen = new Rect(Vec(0,0), size)

  def lastClick: Option[Vec] = _lastClick
  private var _lastClick: Option[Vec] = None
  def lastPress: Option[Vec] = _lastPress
  private var _lastPress: Option[Vec] = None
  def lastRelease: Option[Vec] = _lastRelease
  private var _lastRelease: Option[Vec] = None
  def lastDrag: Option[Vec] = _lastDrag
  private var _lastDrag: Option[Vec] = None
  private var _lastTouchPressed = List[Vec]()
  private var _lastTouchMoved = List[Vec]()
  private var _lastTouchReleased = List[Vec]()
  private var _lastScrollDelta: Option[Vec] = None

  def mouseOption = _mouse
  def mouse = _mouse getOrElse Vec(-1,-1) // values outside of range 0..width and 0..height indicate unknown mouse position

  def press = _press
  def drag = _drag
  def touch = _touch
  def scrollSum = _scrollSum

  private var _mouse: Option[Vec] = None
  private var _press: Option[Vec] = None
  private var _drag: Option[Line] = None
  private var _touch: List[Line] = Nil
  /**
   * Only one release callback is kept; a later onRelease call replaces the earlier one.
   */
  private var _onRelease: Option[Vec=>Unit] = None
  private var _scrollSum: Vec = Vec.zero
  private var _drop: Option[String] = None

  def mouseMoved(v:Vec) = {
    _mouse = Some(v)
  }

  def mouseClicked(v:Vec) = {
    _lastClick = Some(v)
  }

  def mousePressed(v:Vec) = {
    _press = Some(v)
    _lastPress = Some(v)
  }

  def onRelease(f:Vec=>Unit) = { _onRelease = Some(f) }

  /**
   * Runs f only while no frame has finished, since frame starts at 0 and only frameFinished raises
   * it, so calling this on every draw runs f during the first frame only.
   */
  def onInit(f: =>Unit) = if (frame==0) f

  def mouseReleased(v:Vec) = {
    _lastRelease = Some(v)
    // Press and drag are cleared before the callback runs, so the callback sees press as None.
    _drag = None
    _press = None
    _onRelease foreach { f => f(v) }
  }

  def mouseDragged(v:Vec) = {
    _drag match {
      // Starts the line at the most recent press, which mouseReleased never clears; with no press
      // ever seen, a first drag to (5,5) gives Line((5,5),(5,5)).
      case None => _drag = Some(Line(_lastPress getOrElse v, v))
      case Some(Line(a,b)) => _drag = Some(Line(a, v))
    }
    _lastDrag = Some(v)
  }

  def touchPressed(vs:List[Vec]) = {
    _lastTouchPressed = vs
    // Each new touch starts as a zero-length line from its point to itself.
    _touch = (vs zip vs).map { case (a,b) => a.lineTo(b) }
  }

  def touchMoved(vs:List[Vec]) = {
    // Pairs points by list position with those from the last touchPressed; zip drops the extra
    // points of the longer list.
    _touch = (_lastTouchPressed zip vs).map { case (a,b) => a.lineTo(b) }
    _lastTouchMoved = vs
  }

  def touchReleased(vs:List[Vec]) = {
    _lastTouchReleased = vs
    _touch = Nil
  }

  def scrollMoved(delta:Vec) = {
    _lastScrollDelta = Some(delta)
    // Deltas are summed from creation on, so scrollSum is the total of every scroll so far.
    _scrollSum += delta
  }

  def drop:Option[String] = _drop
  def dragOver(str:String) = { _drop = Some(str) }
  /**
   * Hovering and dropping store the string alike, and it stays until another one replaces it.
   */
  def dragDropped(str:String) = { _drop = Some(str) }

  private var _frame:Long = 0
  /**
   * Starts at 1 so fps and frameRate stay finite before the first frameFinished.
   */
  private var _frameNanos:Long = 1
  private var _lastFrameNanos:Long = System.nanoTime
  def frameFinished() = {
    val nowNanos = System.nanoTime
    // Time between the last two frameFinished calls; e.g. 16,666,667 ns gives frameRate 59.99 and
    // fps 60.
    _frameNanos = nowNanos - _lastFrameNanos
    _frame += 1
    _lastFrameNanos = nowNanos
  }
  /** Count of frames rendered since animation start. */
  final def frame:Long = _frame
  /** Estimate of actual framerate in frames per second. */
  final def fps:Int = (1000000000.0 / _frameNanos).round.toInt
  /** Estimate of actual framerate in frames per second. */
  final def frameRate:Double = (1000000000.0 / _frameNanos)

  /**
   * Key codes are resolved with the JavaFX lookup table.
   */
  val keyboard = new Keyboard(Keyboard.lookupJavaFX)
  def keyPressed(k: Int): Unit = { keyboard += Keyboard.KeyCode(k) }
  def keyReleased(k: Int): Unit = { keyboard -= Keyboard.KeyCode(k) }

  def save(img:Img, file:File):Try[File] = ???
  def save(file:File):Try[File] = ???
  def snapshot(size:Vec):Img = ???
  private lazy val exportDir = File("export").canon
  /**
   * Names the file from the first six characters of Date.now.krypton inside the export directory.
   */
  def save():Try[File] =  save(exportDir / s"snapshot-${Date.now.krypton.take(6)}.png")
  // Registered while the object is built: print saves a screenshot and reports the result on
  // stdout or stderr, and ctrl-print opens the export directory.
  keyboard.on("print") { save() match {
    case Success(file) => println(s"Saved screenshot to $file")
    case Failure(e) => Console.err.println(s"Failed to save screenshot ($e)")
  } }
  keyboard.on("ctrl-print") { OS open exportDir }

  def snapshot:Img = snapshot(size)

  /** Passes the current horizontal and vertical alignment to the backend. */
  private def align:Unit = this ! Align(horzAlign, vertAlign)
  private var horzAlign: AlignHorizontal = Center
  private var vertAlign: AlignVertical = Midline

  def !(p:Default.type):Unit = { horzAlign = Center; vertAlign = Midline; align; }
  def !(p:Background):Unit
  def !(p:Fill):Unit
  def !(p:Stroke):Unit
  def !(p:FillNone.type)
  def !(p:StrokeNone.type)
  def !(p:Weight)
  def fill: Option[Color]
  def stroke: Option[Color]
  def weight: Double
  def !(p:Font)
  def !(p:Align)
  def !(p:Translate)
  def !(p:ScaleProperty)
  def !(p:Rotate)
  def !(p:Path)
  def !(p:Circ)
  def !(p:Ellipse)
  def !(p:Rect)
  def !(p:Line)
  def !(p:Poly)
  def !(p:Tri)
  def !(p:Arc)
  def !(p:Text)
  def textSize(text:Text, font:Style.Font):Vec
  def !(s:Bezier):Unit = ???
  def !(s:Polys):Unit = ???
  def !(s:SvgPath):Unit = ???
  def !(arrow: Arrow):Unit = {
    // Arrow colour is the current stroke, else the current fill, else black.
    val color = stroke orElse fill getOrElse Black argb;
    val (prevFill, prevStroke) = (fill, stroke)
    // Head size follows line weight: weight 2 gives a head 16 long whose base reaches 8 to each
    // side of the shaft.
    val headSize = weight * 8
    val a = arrow.a
    val b = arrow.b
    val vel = b - a
    // A zero-length arrow has no direction, so nothing is drawn.
    if (vel.range != 0) {
      val head = b - vel.mag(headSize)
      this ! Stroke(color)
      this ! Line(a, head)
      this ! StrokeNone
      this ! Fill(color)
      // Crossing with the z axis gives a vector perpendicular to the arrow in the plane, scaled to
      // half the head size, which locates the two base corners of the head triangle.
      val ortho = (vel x Vec.z).mag(headSize / 2)
      this ! new Poly(List(head - ortho, b, head + ortho))
      // The arrow changed both fill and stroke, so both are restored to what they were before.
      if (prevFill.isDefined) this ! Fill(prevFill.get.argb)
      else this ! FillNone
      if (prevStroke.isDefined) this ! Stroke(prevStroke.get.argb)
      else this ! StrokeNone
    }
  }

  def !(p:Star)
  def remote(p:Video):MediaRemote
  def !(p:Video)
  def !(p:Img)
  def !(p:Svg)
  def !(p:Html)

  final def !(p:AlignHorizontal):Unit = { horzAlign = p; align; }
  final def !(p:AlignVertical):Unit = { vertAlign = p; align; }
  final def !(s:Shape.Styled):Unit = style { this ! s.style; drawShape(s.shape) }
  def style(body: =>Unit):Unit

  final def drawShape(shape:Shape):Unit =
    shape match {
      case p:Circ => this ! p
      case p:Rect => this ! p
      case p:Ellipse => this ! p
      case p:Text => this ! p
      case p:Arrow => this ! p
      case p:Tri => this ! p
      case p:Line => this ! p
      case p:Path => this ! p
      case p:Poly => this ! p
      case p:Html => this ! p
      case p:Video => this ! p
      case p:Img => this ! p
      case p:Shape.Grouped => this ! p
      case p:Shape.Styled => this ! p
      case s:Axes[_,_] => this ! s
      // Any other shape, such as Star or Svg, prints a red error and then throws
      // NotImplementedError through ???.
      case p => println(Red.ansi(s"Error: drawShape match not implemented for $p")); ???
    }

  final def !(p:Shape.Grouped):Unit = p.shapes foreach drawShape
  final def !(ps:Iterable[Shape]) = ps foreach drawShape
  final def !(ps:Shape.Empty):Unit = { }
  final def !(p:Sketch):Unit = p.drawFunctions foreach { f => f(this) }
  final def !(p:Transform):Unit = {
    this ! Translate(p.translate)
    this ! Rotate(p.rotate)
    this ! ScaleProperty(p.scale)
  }
  // when drawing arbitrary user-provided style,
  // user provided alignment overrides the implicit alignment
  final def !(style:Style):Unit = {
    var hasFill = false
    var hasStroke = false
    // Starts true, so the current alignment is pushed to the backend after every style, whether or
    // not it holds alignment properties.
    var hasAlign = true
    for (p<-style) p match { // TODO type-safe? exhaustive match?
      case p:Fill => this ! p; hasFill = true
      case p:Stroke => this ! p; hasStroke = true
      case FillNone => this ! FillNone; hasFill = false
      case StrokeNone => this ! StrokeNone; hasStroke = false
      // Alignment properties only update the local fields; they reach the backend once, after the
      // loop.
      case p:AlignHorizontal => hasAlign = true; horzAlign = p
      case p:AlignVertical => hasAlign = true; vertAlign = p
      case p:Align => hasAlign = true; horzAlign = p.horz; vertAlign = p.vert
      case Default => this ! Default; hasFill = false; hasStroke = false
      case p:Background => this ! p
      case p:Weight => this ! p
      case p:Font => this ! p
      case p:Translate => this ! p
      case p:Rotate => this ! p
      case p:ScaleProperty => this ! p
      case p:Transform => this ! p
    }
    // A style that sets only a stroke clears fill, and one that sets only a fill clears stroke;
    // e.g. Style with Fill(red) alone draws filled without an outline, and a later FillNone or
    // Default counts as no fill.
    if (hasStroke && !hasFill) this ! FillNone
    if (hasFill && !hasStroke) this ! StrokeNone
    if (hasAlign) align;
  }

  def ![A,B](a:Axes[A,B]):Unit = {
    for (t<-a.xTicks) this!((t+3.x)~Top)
    for (t<-a.yTicks) this!((t-3.x)~Style.Right)
  }

  def close():Unit
}
