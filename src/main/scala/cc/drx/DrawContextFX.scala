/*
 * Builds JavaFX sketch windows and copies a sketch's title, icon and transparency onto the JavaFX
 * stage and scene. The companion creates a sketch, optionally with an overridden title, launches
 * it with the implicit execution context in scope and returns the same instance. Stage setup also
 * tries to set the macOS dock icon.
 */
package cc.drx

object SketchAppFX
{
	def apply() = new SketchAppFX
	/**
	 * The anonymous subclass overrides title, so the given string replaces the default title.
	 */
	def apply(_title: String) = new SketchAppFX{ override def title = _title }

	def launch: SketchAppFX = launchMe(SketchAppFX())
	def launch(title: String = "cc.drx.Sketch"): SketchAppFX = launchMe(SketchAppFX(title))

	/**
	 * Returns the launched instance so callers can keep adding to it.
	 */
	private def launchMe(sketch: SketchAppFX): SketchAppFX =
	{
		import Implicit.ec
		sketch.launch
		sketch
	}

	def apply(f: DrawContext => Unit) =
	{
		val sketch = launch
		// The draw function is added only after launch has been called.
		sketch += f
		sketch
	}
}

/**
 * A JavaFX-based implementation of SketchApp.
 * @see [[SketchApp]]
 */
class SketchAppFX extends SketchApp
{
	def launch(args: Array[String]): Unit = 
		DrawContextFXApp.launch(this, args)

	import JavaFX.Converters._

	private def setAppleDockIcon() =
	{
		// Any failure, such as the Apple class being absent, is caught by Try and the result is
		// discarded.
		Try{
			// use reflection to avoid a compile time dependency on the Apple JDK
			for (
				app <- Try{ JailBreak("com.apple.eawt.Application", "getApplication") };
				img <- icon.toAwt
			) app.invoke("setDockIconImage", img)
		}
	}

	final def applySettings(stage: javafx.stage.Stage): Unit =
	{
		// JavaFX throws if initStyle is called after the stage is shown, so this must run before
		// show.
		if (transparent) {
			import javafx.stage._
			stage.initStyle(StageStyle.TRANSPARENT)
		}

		stage.setTitle(title)
		for (img <- icon.toFX)
			stage.getIcons().add(img)

		setAppleDockIcon()
	}

	final def applySettings(scene: javafx.scene.Scene): Unit =
	{
		// A null fill leaves the scene background unpainted, letting the transparent stage show
		// through.
		if (transparent) scene.setFill(null)
	}
}
