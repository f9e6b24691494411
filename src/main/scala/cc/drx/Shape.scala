/*
 * Shapes combine with styles through ~: a style or property wraps the shape in Styled, and a bare
 * colour becomes a stroke, or a fill for closed shapes. Styled and Grouped draw by handing
 * themselves to the DrawContext, which unpacks them.
 */
package cc.drx

/** Base trait for whatever can be drawn. */
trait Shape {
  import Shape._
  def ~ (style:Style) = Styled(this, style)
  def ~ (property:Style.Property) = Styled(this, Style()~property)
  def ~ (color:Int):Styled = this ~ Style.Stroke(color)
  def draw(g:DrawContext):Unit
}

object Shape {
  trait Open extends Shape {
    override def ~ (color:Int):Styled = this ~ Style.Stroke(color)
  }

  trait Closed extends Shape {
    override def ~ (color:Int):Styled = this ~ Style.Fill(color)
  }

  class Empty extends Shape {
    def draw(g:DrawContext) = ()
  }
  lazy val empty = new Empty

  case class Styled(shape:Shape, style:Style) extends Shape {
    /**
     * Styling an already styled shape merges into its style instead of nesting another Styled.
     */
    override def ~ (mergeStyle:Style) = Styled(shape, style ~ mergeStyle)
    override def ~ (addProperty:Style.Property) = Styled(shape, style ~ addProperty)
    def draw(g:DrawContext) = g!this
  }

  case class Grouped(shapes:Iterable[Shape]) extends Shape {
    def draw(g:DrawContext) = g!this
  }
}
