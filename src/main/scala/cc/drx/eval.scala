/*
 * Compiles Scala source text at run time through a reflection toolbox and runs it; main joins its
 * arguments into one expression, using 2+2 when none are given.
 */
package cc.drx
import scala.reflect.runtime.universe
import scala.tools.reflect.ToolBox

object Eval {
  private val cm = universe.runtimeMirror(getClass.getClassLoader)
  private val toolbox = ToolBox(cm).mkToolBox()
  type EvalExpr = ()=>Any
  def compile(code:String):EvalExpr = {
    val tree  = toolbox.parse(code)
    toolbox.compile(tree)
  }
  /**
   * Each call parses and compiles again, so keep the function from compile to run the same code
   * repeatedly.
   */
  def evalAny(code:String):Any     = compile(code)()
  def eval[T](code:String):T      = evalAny(code).asInstanceOf[T]

  def main(args:Array[String]):Unit = {
    val argsCode = args.mkString(" ").trim()
    val code = argsCode match {case null | "" => "2+2" ; case code => code}
    val res:Int = eval(code)
    println(res)
  }
}
