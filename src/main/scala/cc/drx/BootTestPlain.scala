/*
 * Prints a launch message, then starts the sbt launcher's Boot entry point with no arguments.
 */
package cc.drx

import xsbt.boot.Boot

object BootTestPlain extends App {
  println("Yeah! luanched boottest.")
  val baseDir: java.io.File = (File("."))
  Boot.main(Array())
}
