/*
 * Computes screen rectangles as Display(loc, size) values from AWT graphics configurations and
 * saves screenshots of the primary screen to image files. Methods default to the screen under the
 * mouse pointer.
 */
package cc.drx

import java.awt.Toolkit.getDefaultToolkit
import java.awt.{GraphicsConfiguration, GraphicsEnvironment, MouseInfo, Rectangle, Robot}
import javax.imageio.ImageIO
import scala.util.Try

case class Display(loc: Vec, size: Vec)

object Display {
  def currentGC = MouseInfo.getPointerInfo.getDevice.getDefaultConfiguration

  /**
   * Shrinks the screen bounds by the toolkit's insets; e.g. bounds 1920x1080 at 0,0 with a bottom
   * inset of 40 give loc (0,0) and size (1920,1040).
   */
  def insets(gc: GraphicsConfiguration = currentGC) = {
    val insets = getDefaultToolkit getScreenInsets gc
    val bounds = gc.getBounds
    val loc = Vec(bounds.x + insets.left, bounds.y + insets.top)
    val size = Vec(
      bounds.width - insets.right - insets.left,
      bounds.height - insets.top - insets.bottom)
    Display(loc, size)
  }
  def fullScreen(gc: GraphicsConfiguration = currentGC) = {
    val bounds = gc.getBounds
    val loc = Vec(bounds.x, bounds.y)
    val size = Vec(bounds.width, bounds.height)
    Display(loc, size)
  }
  /**
   * Bounding box over every screen device, so gaps between monitors count; e.g. screens spanning x
   * 0..1920 and 1920..3200 give width 3200.
   */
  def allScreens = {
    val ge = GraphicsEnvironment.getLocalGraphicsEnvironment
    val bounds = ge.getScreenDevices map (_.getDefaultConfiguration.getBounds)
    val (minX, minY) = (bounds.map(_.x).min, bounds.map(_.y).min)
    val (maxX, maxY) = (bounds.map(b => b.x + b.width).max, bounds.map(b => b.y + b.height).max)
    Display(Vec(minX, minY), Vec(maxX - minX, maxY - minY))
  }

  private lazy val robot = new Robot
  def screenshotImage = robot createScreenCapture new Rectangle(getDefaultToolkit.getScreenSize)

  def screenshot(file: File): Try[File] = file.mkParents flatMap { file =>
    Try { ImageIO.write(screenshotImage, file.ext, file); file } }
  def screenshot: Try[File] = screenshot(file"export/screen-${Date.now.krypton.ms}.png")
}
