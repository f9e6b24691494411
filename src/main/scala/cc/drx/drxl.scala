/*
 * Hosts a sketch application with an embedded REPL that evaluates a script file at startup and
 * again on each change, re-running only snippets whose text is new.
 */
package cc.drx

import Implicit.ec

object Drxl extends SketchAppFX {
  val repl = Repl()
  repl.bind("sketch", "cc.drx.Sketch", sketch)
  repl.bind("repl", "cc.drx.DrxIMain", repl)
  repl.eval("import cc.drx._")
  repl.eval("import cc.drx.Implicit.ec")
  repl.eval("import cc.drx.Style._")

  private var evalSet = Set.empty[Int]
  private def evalSnippit(str: String): Option[Int] = {
    // Snippets are keyed by hash code, and one counts as done if it was seen before or its result
    // text mentions success. Failures return None, so they are retried on the next pass.
    val hash = str.##
    if (evalSet contains hash) Some(hash)
    else {
      val res = repl.eval(str)
      if (res.toString.toLowerCase.contains("success"))
        Some(hash)
      else {
        println(s"$res: {$str}")
        None
      }
    }
  }
  // splits the file into blank-line separated snippets and only evaluates snippets not seen in the previous pass
  private def evalFile(f: File) = {
    // Replacing the set on each pass forgets snippets that were removed from the file.
    evalSet = f.in.lines().toList.map(_.trim).filterNot(_.startsWith("//")).groupRunsBy(_ != "").filterNot(_.head == "").map(_.mkString("\n")).flatMap(evalSnippit).toSet
  }

  override def main(args: Array[String]) {

    println("drxl args:" + args.mkString(" "))

    // With no arguments, the script defaults to drxl.sc.
    val f = if (args.nonEmpty) File(args.head).canon else file"drxl.sc".canon
    val scriptDir = f.parent.getOrElse(new File(File.cwd)).file

    repl.bind("cwd", "cc.drx.File", new File(scriptDir))
    println(s"watching file $f for changes...")
    evalFile(f)
    f.watch { f ⇒ evalFile(f) }

    launch(args)
  }
}
