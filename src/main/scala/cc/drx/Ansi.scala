/*
 * Builds and strips ANSI escape sequences; printtmp fits text to a column width, then moves the
 * cursor left by that width so the next print overwrites it in place.
 */
package cc.drx

object Ansi {
  /**
   * Matches CSI sequences: the single-byte or ESC-bracket opener, parameter bytes, intermediate
   * bytes, then one final byte.
   */
  val EscapePat = "(\u009b|\u001b\\[)[0-?]*[ -\\/]*[@-~]".r
  def strip(str: String) = EscapePat.replaceAllIn(str, "")
  
  val Field   = "\u001f"
  val Record  = "\u001e"
  val Space   = " "
  val Escape  = "\u001b"
  val Colon   = ":"
  
  private def move(kind: Char, n: Int) = s"$Escape[$n$kind"
  def up(n: Int)    = move('A', n)
  def down(n: Int)  = move('B', n)
  def right(n: Int) = move('C', n)
  def left(n: Int)  = move('D', n)
  
  def printtmp(x: Any): Unit = printtmp(x, 100)
  def printtmp(x: Any, numCols: Int): Unit = {
    val str = x.toString.fit(numCols)
    print(str + left(numCols))
  }

  def kson(root: Any, kvs: (Any, Any)*): String =
    Green(root.toString) + Space + kvs.map{ case (k, v) =>
      s"${Blue(k.toString)}$Colon$v"
    }.mkString(Space)
}
