package cc.drx

/** Draw functions that a window runs every frame; safe to add to from any thread. */
class Sketch {
  @volatile private var functions = Vector.empty[DrawContext => Unit]
  def drawFunctions: Iterable[DrawContext => Unit] = functions
  def +=(f: DrawContext => Unit): Unit = synchronized { functions :+= f }
}

/** A window that draws a Sketch. */
abstract class SketchApp {
  def title: String = "cc.drx.Sketch"
  /** icon.png or icon.jpg from the working folder or the class path, if there is one. */
  def icon: ImgFile = ImgFile(File("icon"))
  def transparent: Boolean = false
  val sketch: Sketch = new Sketch
  def +=(f: DrawContext => Unit): Unit = sketch += f
  def drawFunctions: Iterable[DrawContext => Unit] = sketch.drawFunctions

  /** Opens the window and returns once it is closed. */
  def launch(args: Array[String]): Unit
  /** Opens the window from another thread and returns at once. */
  def launch: Unit = new Thread(() => launch(Array.empty[String]), title).start()
  def main(args: Array[String]): Unit = launch(args)
}

/** Calls into classes that may not be there at compile time. */
class JailBreak(target: Any) {
  /** The public method of that name and arity, made accessible. */
  def invoke(method: String, args: Any*): Any = {
    val m = target.getClass.getMethods.find(m => m.getName == method && m.getParameterCount == args.size)
      .getOrElse(throw new NoSuchMethodException(method))
    m.setAccessible(true)
    m.invoke(target, args.map(_.asInstanceOf[AnyRef]): _*)
  }
}

object JailBreak {
  /** The object that the static method of the named class returns. */
  def apply(className: String, staticMethod: String): JailBreak =
    new JailBreak(Class.forName(className).getMethod(staticMethod).invoke(null))
}
