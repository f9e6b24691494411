/*
 * Wraps the compiler's interactive shell two ways: DrxILoop runs a console loop with a chosen
 * prompt, optional welcome line and optional prelude, while DrxIMain drives a bare interpreter
 * from program code for evaluation, binding and completion.
 */
package cc.drx
import tools.nsc._

/** A repl that has reasonable defaults. */
class DrxILoop(settings:Settings,prompt:String,welcome:Option[String],prelude:Option[String],isVerbose:Boolean) {
  import tools.nsc.interpreter.shell.ShellConfig

  // copies with names that the ILoop members below do not shadow
  private val promptString = prompt
  private val welcomeOption = welcome

  private val config = ShellConfig(settings)
  if (isVerbose) println(s"ShellConfig.colorOk:${config.colorOk}")

  private val iloop = new tools.nsc.interpreter.shell.ILoop(config) {
    override lazy val prompt:String          = promptString
    override def createInterpreter(intpSettings:Settings): Unit = {
      super.createInterpreter(intpSettings)
      // The prelude is compiled quietly as soon as the interpreter exists, so its imports are in
      // scope before the first prompt.
      prelude.foreach(intp quietRun _)
    }
    // With welcome set to None nothing is echoed at start.
    override def printWelcome():Unit = for (msg <- welcomeOption) echo(msg)
  }
  def launch: Unit = {
    iloop.createInterpreter(settings)
    iloop.run(settings)
    iloop.closeInterpreter()
  }
}

class DrxIMain(settings:Settings) {
  import tools.nsc._
  import tools.nsc.interpreter._
  private val intp = {
    // Reporter output goes to a null stream, so compiler messages from interpret calls are not
    // printed.
    val loopWriter = new java.io.PrintWriter(Output.nullOutput.os)
    val reporter = new shell.ReplReporterImpl(shell.ShellConfig(settings),settings,loopWriter)
    new IMain(settings, None, settings, reporter)
  }
  lazy private val pc = new shell.ReplCompletion(intp)
  def complete(str:String):List[String] = pc.complete(str, "").candidates.map(_.name)
  def completeDetail(str:String):List[String] = {
    complete(str)
    complete(str)
  }
  /**
   * Returns the interpreter's result value for the line.
   */
  def !(str:String) = intp.interpret(str)
  def eval(code:String) = this ! code
  def bind(name:String, boundType:String, value:Any) = intp.bind(name, boundType, value)
}
