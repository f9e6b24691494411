/*
 * Describes drawing styles as properties: stroke and fill colors or their absence, alignment,
 * fonts, weight, background and transforms. The ~ operator joins properties, or a style and a
 * property, or two styles, into a Style that holds them as a set. Adding a property that is
 * already present leaves one copy. Stroke and fill options report their color as an Option, which
 * is None for StrokeNone and FillNone.
 */
package cc.drx

object Style {
  sealed trait Property {
    /**
     * Joining two equal properties gives a Style with one element, because they land in a set.
     */
    def ~(that: Property) = new Style(Set[Property](this, that))
  }

  sealed trait StrokeOption extends Property with ColorOption

  sealed trait FillOption extends Property with ColorOption

  sealed trait ColorOption {
    def colorOption: Option[Color]
  }

  case object StrokeNone extends StrokeOption with ColorOption {
    def colorOption = None
  }

  case class Stroke(c: Color) extends StrokeOption with ColorOption {
    /**
     * Returns a Style rather than a Stroke, pairing this stroke with Weight(w).
     */
    def weight(w: Double) = this ~ Weight(w)
    def colorOption = Some(c)
  }
  
  case object FillNone extends FillOption with ColorOption {
    def colorOption = None
  }

  case class Fill(c: Color) extends FillOption with ColorOption {
    def colorOption = Some(c)
  }

  case class Align(horz: AlignHorizontal, vert: AlignVertical) extends Property

  sealed trait AlignHorizontal extends Property
  sealed trait AlignVertical extends Property

  case object Left extends AlignHorizontal
  case object Center extends AlignHorizontal
  case object Right extends AlignHorizontal

  case object Top extends AlignVertical
  case object Midline extends AlignVertical
  case object Bottom extends AlignVertical

  implicit def DrxStyleString(string: String) = new DrxStyleString(string)
  /**
   * Through the implicit conversion above, "label" ~ v builds Text("label", v).
   */
  class DrxStyleString(val string: String) extends AnyVal { def ~(v: Vec) = Text(string, v)}

  case class Font(name: String, size: Double) extends Property
  
  object Font {
    /**
     * Font(18) gives Helvetica at size 18, and Font("Courier") gives Courier at size 12.
     */
    def apply(size: Double): Font = Font("Helvetica", size)
    def apply(name: String): Font = Font(name, 12)
  }
  
  case class Weight(value: Double) extends Property
  
  case class Background(c: Color) extends Property
  case class ScaleProperty(t: Vec) extends Property
  case class Translate(t: Vec) extends Property

  case object Default extends Property // default style

  case class Rotate(r: Angle) extends Property

  case class Transform(translate: Vec = Vec(0, 0), rotate: Angle = Angle(0), scale: Vec = Vec(1, 1)) extends Property
  object Transform {
    def apply(translate: Vec, rotate: Angle, scale: Double) = new Transform(translate = translate, rotate = rotate, scale = Vec(scale, scale))
    def apply(translate: Vec, scale: Double) = new Transform(translate = translate, rotate = Angle(0), scale = Vec(scale, scale))
    /**
     * The scale is the width ratio and is used on both axes, so widths 10 and 20 give Vec(2, 2);
     * heights are ignored. Translation is a.a minus b.a, and rotation keeps its default of 0.
     */
    def apply(a: Rect, b: Rect) = {
      val s = b.width / a.width
      val d = a.a - b.a
      new Transform(translate = d, scale = Vec(s, s))
    }
  }
}

case class Style(properties: Set[Style.Property] = Set[Style.Property]()) extends Iterable[Style.Property] {
  /**
   * Follows the set's order, not the order in which properties were added.
   */
  def iterator = properties.iterator
  def ~(additionalProperty: Style.Property) = Style(properties + additionalProperty)
  /**
   * Merges by set union, so properties shared by both styles appear once.
   */
  def ~(mergeStyle: Style) = Style(properties ++ mergeStyle.properties)
}
