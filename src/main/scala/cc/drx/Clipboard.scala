/*
 * Wraps the system clipboard as a text buffer: reads give its string contents or an empty string
 * on any failure, writes replace it with a StringSelection, and appends read the whole text and
 * write it back.
 */
package cc.drx

import java.awt.Toolkit.getDefaultToolkit
import java.awt.datatransfer.{DataFlavor, StringSelection, FlavorListener, FlavorEvent}
import scala.util.Try

object Clipboard {
  private lazy val clipboard = getDefaultToolkit.getSystemClipboard
  override def toString: String = Try(clipboard.getData(DataFlavor.stringFlavor).toString) getOrElse ""
  def :=(str: String) = {
    Try {
      val selection = new StringSelection(str)
      clipboard.setContents(selection, selection)
    }
    this}
  def +=(str: String) = { this := toString + str; this }
  def println(str: String) = this += str + "\n"
  def empty = { this := ""; this }
  def apply(str: String) = this := str
  /**
   * Each call adds one more listener that gets the new clipboard text; clear removes every
   * registered listener.
   */
  def apply(func: String => Unit) = {
    clipboard addFlavorListener new FlavorListener {
      def flavorsChanged(e: FlavorEvent): Unit = func(Clipboard.toString) }
    clipboard }

  def clear = clipboard.getFlavorListeners foreach clipboard.removeFlavorListener
}
