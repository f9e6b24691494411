/*
 * Adapts between JavaFX and drx types: implicit converters for key codes, durations and images,
 * plus wrappers that turn Scala functions into JavaFX listener, handler and callback objects.
 */
package cc.drx

object JavaFX
{
	object Converters
	{
		implicit class RichKeyCode(fxCode: javafx.scene.input.KeyCode)
		{
			def toDrx: Keyboard.KeyCode =
			{
				val keySymbol = fxCode.toString.toLowerCase
				// The enum name is lowercased before lookup, so SPACE becomes 'space; unknown keys
				// fall back to KeyCode(0).
				Keyboard.lookupJavaFX.getOrElse(Symbol(keySymbol), Keyboard.KeyCode(0))
			}
		}

		implicit class RichFXDuration(duration: javafx.util.Duration)
		{
			/**
			 * Time takes seconds, so 1500 ms becomes Time(1.5).
			 */
			def toDrx = Time(duration.toMillis / 1000.0)
		}

		implicit class RichTime(time: Time)
		{
			def toFX = new javafx.util.Duration(time.ms)
		}

		implicit class RichImgFile(imgFile: ImgFile)
		{
			def toFX = loadImage(imgFile.file)
		}
	}

	type Canvas = javafx.scene.canvas.Canvas
	type Platform = javafx.application.Platform
	type Task[A] = javafx.concurrent.Task[A]

	def InvalidationListener(f: javafx.beans.Observable => Unit) =
	{
		new javafx.beans.InvalidationListener
			{ def invalidated(o: javafx.beans.Observable) = f(o) }
	}

	def EventHandler[A <: javafx.event.Event](f: A => Unit) = 
	{
		new javafx.event.EventHandler[A]
			{ def handle(e: A) = f(e) }
	}

	def Callback[P, R](f: P => R) =
	{
		new javafx.util.Callback[P, R]
			{ def call(param: P): R = f(param) }
	}

	def loadImage(f: File): Option[javafx.scene.image.Image] =
	{
		// Tries png then jpg and yields None if neither is found; the stream is closed even when
		// decoding throws.
		for (in <- Img.findInput(f, List("png", "jpg")))
		yield try new javafx.scene.image.Image(in.is) finally in.is.close()
	}
}
