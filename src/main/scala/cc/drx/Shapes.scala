package cc.drx

import java.awt.image.BufferedImage

/** A box from corner a to corner b, y running down. */
case class Rect(a: Vec, b: Vec) extends Shape.Closed {
  def size: Vec = b - a
  def width: Double = size.x
  def height: Double = size.y
  /** Scaled, keeping its aspect, to fit inside target, and centred there. */
  def fitIn(target: Rect): Rect = {
    val s = size * ((target.width / width) min (target.height / height))
    val corner = target.a + (target.size - s) / 2
    Rect(corner, corner + s)
  }
  def toAwt: java.awt.geom.Rectangle2D = new java.awt.geom.Rectangle2D.Double(a.x, a.y, width, height)
  def draw(g: DrawContext): Unit = g ! this
}
object Rect {
  def apply(b: Bound[Vec]): Rect = Rect(b.min, b.max)
}

case class Circ(c: Vec, r: Double) extends Shape.Closed { def draw(g: DrawContext): Unit = g ! this }
/** Semi-axes r, turned by angle. */
case class Ellipse(c: Vec, r: Vec, angle: Angle) extends Shape.Closed { def draw(g: DrawContext): Unit = g ! this }
case class Line(a: Vec, b: Vec) extends Shape.Open { def draw(g: DrawContext): Unit = g ! this }
case class Arrow(a: Vec, b: Vec) extends Shape.Open { def draw(g: DrawContext): Unit = g ! this }
case class Tri(a: Vec, b: Vec, c: Vec) extends Shape.Closed { def draw(g: DrawContext): Unit = g ! this }
case class Poly(vertices: Seq[Vec]) extends Shape.Closed { def draw(g: DrawContext): Unit = g ! this }
case class Polys(polys: Seq[Poly]) extends Shape.Closed { def draw(g: DrawContext): Unit = g ! this }
/** The part of the ellipse of semi-axes r from start through extent, as a pie slice. */
case class Arc(c: Vec, r: Vec, start: Angle, extent: Angle) extends Shape.Closed { def draw(g: DrawContext): Unit = g ! this }
/** n points on radius r1, with the notches between them on radius r2. */
case class Star(c: Vec, n: Int, r1: Double, r2: Double) extends Shape.Closed { def draw(g: DrawContext): Unit = g ! this }
case class Bezier(a: Vec, ca: Vec, cb: Vec, b: Vec) extends Shape.Open { def draw(g: DrawContext): Unit = g ! this }
/** An SVG path's d attribute. */
case class SvgPath(d: String) extends Shape.Closed { def draw(g: DrawContext): Unit = g ! this }
case class Svg(file: File, box: Rect) extends Shape { def draw(g: DrawContext): Unit = g ! this }
case class Html(html: String, box: Rect) extends Shape { def draw(g: DrawContext): Unit = g ! this }
case class Video(file: File, box: Rect) extends Shape { def draw(g: DrawContext): Unit = g ! this }
/** Controls the player of a Video. */
trait MediaRemote

/** A label placed at pos by the current alignment; a bare color after ~ fills it. */
case class Text(value: String, pos: Vec) extends Shape.Closed {
  def +(v: Vec): Text = copy(pos = pos + v)
  def -(v: Vec): Text = copy(pos = pos - v)
  def draw(g: DrawContext): Unit = g ! this
}

/** Tick labels of an x and a y axis. */
case class Axes[A, B](xTicks: Iterable[Text], yTicks: Iterable[Text]) extends Shape { def draw(g: DrawContext): Unit = g ! this }

/** The end point of a path segment. */
trait Vertex { def last: Vec }
/** A cubic segment from the previous point to b. */
case class BezierVertex(ca: Vec, cb: Vec, b: Vec) extends Vertex { def last: Vec = b }
case class Path(vertices: Seq[Vertex], closed: Boolean = false) extends Shape.Open {
  def isClosed: Boolean = closed
  def draw(g: DrawContext): Unit = g ! this
}
/** Limits later drawing to the inside of path. */
case class Clip(path: Path)

/** An image placed in box. */
trait Img {
  def box: Rect
  def moveTo(box: Rect): Img
  def rawSize: Vec
  def draw(implicit g: DrawContext): Unit
}

object Img {
  /** f, or f with one of the extensions, from disk and then from the class path. */
  def findInput(f: File, exts: List[String]): Option[Input] = {
    val names = f :: exts.map(e => File(f.path + "." + e))
    names.find(_.isFile).map(_.in) orElse names.iterator.flatMap(Input.resource).nextOption()
  }
  /** A window showing img. */
  def show(img: BufferedImage, title: String): java.awt.Frame = {
    val frame = new javax.swing.JFrame(title)
    frame.add(new javax.swing.JLabel(new javax.swing.ImageIcon(img)))
    frame.pack()
    frame.setVisible(true)
    frame
  }
}

case class ImgAwt(img: BufferedImage, box: Rect) extends Img {
  def moveTo(box: Rect): Img = copy(box = box)
  def rawSize: Vec = Vec(img.getWidth, img.getHeight)
  def draw(implicit g: DrawContext): Unit = g ! this
}

case class ImgFile(file: File, box: Rect = Rect(Vec.zero, Vec.zero)) extends Img {
  def moveTo(box: Rect): Img = copy(box = box)
  def toAwt: Option[BufferedImage] =
    Img.findInput(file, List("png", "jpg")).flatMap(in => Option(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(in.toByteArray))))
  def rawSize: Vec = toAwt.fold(Vec.zero)(i => Vec(i.getWidth, i.getHeight))
  def draw(implicit g: DrawContext): Unit = g ! this
}
