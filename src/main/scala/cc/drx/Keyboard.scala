/*
 * Maps key names to integer key codes for several input backends, then tracks which keys are held,
 * counts each combination at the moment a key goes down, and fires callbacks registered for a
 * combination. Each backend table is built by joining small name-to-code maps with ++, so a later
 * entry replaces an earlier one with the same name. A Keyboard parses strings such as "ctrl-a" or
 * "!" into a KeyState, caches the result, and compares it with the held set. Pressing with +=
 * records the key, counts the whole held set and runs that set's callbacks, while -= only releases
 * the key.
 */
package cc.drx

/** For use with different backends,
 *  matches key names in a backend library with key codes
 *  in the same library, and provides lookup in both directions.
 */

object Keyboard {
  case class KeyCode(val code: Int) extends AnyVal

  object KeyCode{
    def fromFX(fxCode: javafx.scene.input.KeyCode) = 
      // The enum name is lower-cased to find the entry, e.g. BACK_SPACE becomes 'back_space and
      // gives 8; a name not in the table gives code 0.
      lookupJavaFX.getOrElse(Symbol(fxCode.toString.toLowerCase),KeyCode(0)).code
  }
  
  case class KeyState(val codes : Set[KeyCode]){
    override def toString = "KeyState(" + codes.map(_.code).mkString(",") + ")"
    /**
     * Codes form a set, so "a-ctrl" and "ctrl-a" compare equal.
     */
    def ==(str : String)(implicit kb: Keyboard) : Boolean = {
      val state = kb.keyState(str) 
      this == state
    }
    /**
     * Letter codes are upper-case chars, e.g. 65 for 'a, so a letter or any symbol with a shifted
     * form counts as shiftable.
     */
    private def containsShiftable = codes.exists{ c =>
      val c1 = c.code.toChar
      !c1.isLower && (c1.isUpper || shift.contains(c1))
    }      
    def nice(implicit kb: Keyboard) = {
      // Shift is hidden only when another key can show its shifted glyph, e.g. {SHIFT, 49} prints
      // "!" but {SHIFT, ctrl} prints both names.
      val symbols = if(codes.contains(KeyCode(kb.SHIFT)) && containsShiftable){
        (codes - KeyCode(kb.SHIFT)).toList.map{c =>
          val c1 = c.code.toChar
          if(c1.isUpper) c1.toString
          else if(c1.isLower) (kb.inverseKeyLookup(c)).name
          else shift.get(c1).map(_.toString).getOrElse(kb.inverseKeyLookup(c).name)
        }
      } else {
        codes.toList.map{c => 
          kb.inverseKeyLookup(c).name
        }
      }
      // Longer names come first, then alphabetical order, so {ctrl, 65} in Jogl prints "ctrl-a".
      symbols.sortBy{ n => (-n.size,n) }.mkString("-")
    }
    def ++(that : Keyboard.KeyState) = Keyboard.KeyState(codes ++ that.codes)
    def +(keyCode : Int) = Keyboard.KeyState(this.codes + KeyCode(keyCode))
  }
  object KeyState {
    def apply(str : String)(implicit kb:Keyboard) = kb.keyState(str)
  }

  /**
   * Pairs each lower-case letter and unshifted symbol with its shifted char; unShift reverses
   * this, e.g. '!' to '1'.
   */
  implicit lazy val shift = 
    (('a' to 'z') zip ('A' to 'Z')) ++
    ("`~ 1! 2@ 3# 4$ 5% 6^ 7& 8* 9( 0) -_ =+ [{ ]} \\| ;: '\" ,< .> /?"
     .split(" ").map(s => (s(0),s(1)))
   ) toMap

  implicit lazy val unShift = shift.map(_.swap)

  def mkLookup(prefix : Symbol, spec : String) : Map[Symbol,KeyCode] = 
    mkLookup(spec).map{case (k,v) => Symbol(prefix.name + k.name) -> v}
    
  /**
   * zip stops at the shorter side, so ('pad, 0 to 9, 128 to 142) gives ten entries, pad0 to 128 up
   * to pad9 to 137.
   */
  def mkLookup(prefix : Symbol, postfix : Iterable[Int], codes : Iterable[Int]) : Map[Symbol,KeyCode]=
    (for((a,b) <- (postfix zip codes)) yield(Symbol(prefix.name + a) -> KeyCode(b))).toMap
  
  /**
   * Spec holds whitespace-separated name/code pairs; an odd token count leaves a one-element group
   * and g(1) throws.
   */
  def mkLookup(spec : String) : Map[Symbol,KeyCode] = {
    spec.trim.split("""\s+""").grouped(2).map{ g =>
      Symbol(g(0)) -> KeyCode(g(1).toInt)
    }.toMap
  }
  
  /**
   * Each name maps to the code of its upper-case char, e.g. 'a to 65, '1 to 49, '[ to 91.
   */
  val lookupAscii : Map[Symbol,KeyCode] = shift.keys.map { c :Char =>
    val name = c.toString
    Symbol(name.toLowerCase) -> KeyCode(name.toUpperCase().head)
  }.toMap

  lazy val lookupJogl = {
    lookupAscii ++ 
    mkLookup("space 32 backspace 8 tab 9 enter 10 esc 27 shift -16 ctrl -17 alt -18 win -157 context 153") ++
    mkLookup("up -38 down -40 left -37 right -39") ++
    mkLookup('pad, 0 to 9, 128 to 142) ++
    mkLookup("Dot 138 Plus 139 Minus 140 Times 141 Div 142") ++
    mkLookup("ins 26 del 147 home 2 end 3 pageup 16 pagedown 11 print 154 scoll 23 pause 148 numlock 148") ++
    // function keys
    mkLookup('f, 1 to 12, 97 to 108)
  }

  lazy val lookupJava2d = {
    lookupJogl ++
    mkLookup("win -524 context -525") ++
    mkLookup("ins -155 del 127 home -36 end -35 pageup -33 pagedown -34 pause -19 numlock -144") ++
    mkLookup('pad, 0 to 9, 96 to 105) ++   // NOTE difference
    mkLookup("Dot 110 Plus 107 Minus 109 Times 106 Div 111") ++  // difference
    // function keys
    mkLookup('f, 1 to 12, ( 112 to 123).map(-_)) // NOTE negative codes
  }

  lazy val lookupJavaFX = {
    lookupJava2d ++
    // common keys that are named differently in JavaFX
    mkLookup("space 32 back_space 8 tab 9 enter 10 escape 27 shift -16 control -17 alt -18 windows -157 context_menu 153") ++
    mkLookup("insert -155 delete 127 home -36 end -35 page_up -33 page_down -34 printscreen 154 scroll_lock 23 pause -19 num_lock -144") ++
    // rows of numbers
    mkLookup('digit, 0 to 9, 48 to 57) ++   // difference
    mkLookup('numpad, 0 to 9, 96 to 105) ++   // NOTE difference
    // function keys
    mkLookup('f, 1 to 12, ( 112 to 123).map(-_)) ++ // NOTE negative codes
    // Symbols we missed
    mkLookup("comma 44 colon 58 semicolon 59 slash 47 underscore 95 ampersand 38 asterisk 42 at 64 back_quote 96 back_slash 92") ++
    mkLookup("plus 43 minus 45 pound 35 quote 39 quotedbl 34") ++
    mkLookup("less 60 greater 62 braceleft 123 braceright 125 open_bracket 91 close_bracket 93 left_parenthesis 40 right_parenthesis 41") ++
    mkLookup("decimal 110 dollar 36 equals 61 exclamation_mark 33") ++
    mkLookup("period 46 add 107 subtract 109 multiply 106 divide 111")
  }
  
  
  
  def Jogl    = new Keyboard(lookupJogl)
  def Java2d  = new Keyboard(lookupJava2d)
  def JavaFX  = new Keyboard(lookupJavaFX)

}

import Keyboard._
import scala.collection.mutable

class Keyboard(keyLookup : Map[Symbol, KeyCode]){
  /**
   * Released keys are removed, not set to false, so keys holds exactly the held set.
   */
  private val _keyHeld = TrieMap.empty[KeyCode,Boolean].withDefaultValue(false)
  /**
   * Keyed by the full held set at each press, not by single keys.
   */
  private val _keyCount = TrieMap.empty[KeyState,Int].withDefaultValue(0)
  private val _stateCache = TrieMap.empty[String,KeyState]
  
  /**
   * Also drops registered callbacks and parsed strings.
   */
  def clear(){
    _keyCount.clear()
    _keyHeld.clear()
    _stateCache.clear()
    callbacks.clear()
  }
  
  def +=(keyCode: KeyCode){
    _keyHeld.update(keyCode,true)
    // Counting and callbacks use the set after adding, so a "ctrl-a" callback fires only when ctrl
    // and a, and nothing else, are held.
    val ks = keyState
    _keyCount.update(ks,_keyCount(ks) + 1)
    runCallbacksFor(ks)
  }
  def -=(keyCode: KeyCode){
    _keyHeld -= keyCode
  }
  
  private def runCallbacksFor(keyState: KeyState) {
    for{ 
      cs <- callbacks.get(keyState)
      c  <- cs
    } c()
  }

  type Callback = Function0[Unit]
  type CallbackList = List[Callback]
  type CallbackMap = mutable.Map[KeyState,CallbackList]
  private val callbacks : CallbackMap = TrieMap.empty[KeyState,CallbackList].withDefaultValue(List.empty[Callback])
  /**
   * Callbacks are prepended, so they run newest first; an unknown key name throws here.
   */
  def on[A](keyStateString : String)(f: => Unit) {
    val state = KeyState(keyStateString)(keyboard)
    val theseCallbacks = callbacks.getOrElse(state,List.empty[Callback])
    callbacks.update(state, (() => f)::theseCallbacks)
  }
  
  lazy val inverseKeyLookup = 
    keyLookup
      .map(_.swap)
      .withDefault{kc => Symbol("Undefined:" + kc.code.toChar.toString)}
  implicit val keyboard = this
  /**
   * Read at construction, so a table without 'shift throws.
   */
  val SHIFT = keyLookup('shift).code
  
  def keyState : KeyState = KeyState(_keyHeld.keys.toSet)
  override def toString = keyState.nice
  
  private def mkShift(c : Char) = 
    // "!" becomes {SHIFT, 49} and "A" becomes {SHIFT, 65}.
    KeyState(Set(KeyCode(SHIFT),KeyCode(c.toString.toUpperCase.head)))

  /**
   * Missing names throw NoSuchElementException from the Map apply.
   */
  private def defaultKeyState(k : String) = KeyState(Set(keyLookup(Symbol(k.toLowerCase))))
  
  private def keyStateSymbol(k : String) = {
    if(k.size == 1){
      unShift.get(k.head).map(mkShift _).getOrElse(defaultKeyState(k))
    } else {
      defaultKeyState(k)
    }
  }
  
  private def keyStateSplit(string : String) = {
    if(string.size == 1) { 
      keyStateSymbol(string) 
    } else {
      val sepList = " -,"
      // Only one separator is used, the first of space, '-' or ',' found; a string with none
      // splits into one name.
      val sep = sepList.find(string.contains(_)).getOrElse('-')
      string.split(sep).map(keyStateSymbol _).reduce(_ ++ _)
    }
  }
    
  def keyState(str : String) : KeyState = {
    // Results are cached by the raw string, so "ctrl-a" and "a-ctrl" parse separately but give
    // equal states.
    _stateCache.getOrElseUpdate(str, keyStateSplit(str))
  }

  def apply(str : String) = contains(str)

  def contains(str : String) : Boolean = {
    val keys = keyState(str).codes
    // Extra held keys are allowed here, unlike == below, which needs an exact match.
    keys forall _keyHeld
  }

  def ==(str : String) : Boolean = 
    _keyHeld.keys == keyState(str).codes

  def histogram = (
    for{
      x <- _keyCount.toSeq
    } yield(x._1 -> x._2)
  ).toMap
  
  def count(key : String) = _keyCount(keyState(key))
  /**
   * E.g. 5 presses of "up" and 2 of "down" give 3.
   */
  def count(up : String, down : String) : Int = count(up) - count(down)
}
