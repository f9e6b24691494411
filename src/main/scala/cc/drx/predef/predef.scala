/*
 * Gathers math constants, colour shortcuts, aliases for standard Scala and Java types, implicit
 * conversions and implicit enrichment wrappers into five separate traits. The All trait stacks
 * them, and the Predef object instantiates the stack, so importing its members brings every alias,
 * constant and implicit into scope at once. The traits share no state and need no call order.
 * Enrichment defs wrap a value in a helper class, so that class's methods appear to be methods of
 * the original type.
 */
package cc.drx
package predef

trait Constants {
  val E = math.E
  val Pi = math.Pi
  val pi = Pi
  val π = Pi
  /**
   * Tau is one full turn, 2π ≈ 6.2832, and τ and tau are the same value under other spellings.
   */
  val Tau = 2.0 * math.Pi
  val tau = Tau
  val τ = Tau
  /**
   * Multiply degrees by deg2rad to get radians, e.g. 90 * π/180 ≈ 1.5708; rad2deg is the inverse,
   * so π * 180/π = 180.
   */
  val deg2rad = pi / 180
  val rad2deg = 180 / pi
}

trait Style {
  /**
   * Each colour is declared with type Color, so users see Color rather than whatever more specific
   * type the Color members might have.
   */
  val Red: Color = Color.Red
  val Blue: Color = Color.Blue
  val Green: Color = Color.Green
  val Purple: Color = Color.Purple
  val Orange: Color = Color.Orange
  val Yellow: Color = Color.Yellow
  val Brown: Color = Color.Brown
  val Pink: Color = Color.Pink
  val Grey: Color = Color.Grey
  val Black: Color = Color.Black
  val Charcoal: Color = Color.Charcoal
  val White: Color = Color.White
  val Cyan: Color = Color.Cyan
  val Magenta: Color = Color.Magenta
  val Transparent: Color = Color.Transparent
}

trait FlatScala {
  // Handy aliases
  type Future[A] = scala.concurrent.Future[A]; val Future = scala.concurrent.Future
  type Try[A] = scala.util.Try[A]; val Try = scala.util.Try
  type Success[A] = scala.util.Success[A]; val Success = scala.util.Success
  type Failure[A] = scala.util.Failure[A]; val Failure = scala.util.Failure

  /**
   * Blob is only an alias, so every Array[Byte] enrichment below also applies to values typed as
   * Blob.
   */
  type Blob = Array[Byte]

  // Execution contexts
  type ScheduledContext = java.util.concurrent.ScheduledThreadPoolExecutor
  /**
   * EC is a shorter type alias for the same type; only ExecutionContext also has a value alias, so
   * companion calls must use the long name.
   */
  type ExecutionContext = scala.concurrent.ExecutionContext
  type EC = scala.concurrent.ExecutionContext
  val ExecutionContext = scala.concurrent.ExecutionContext

  type Regex = scala.util.matching.Regex
  val Regex = scala.util.matching.Regex

  // mutable collections
  type ArrayBuffer[A] = scala.collection.mutable.ArrayBuffer[A]; val ArrayBuffer = scala.collection.mutable.ArrayBuffer

  // immutable collections
  type BitSet = scala.collection.immutable.BitSet; val BitSet = scala.collection.immutable.BitSet

  // concurrent collections
  type TrieMap[A,B] = scala.collection.concurrent.TrieMap[A,B]; val TrieMap = scala.collection.concurrent.TrieMap

  type tailrec = scala.annotation.tailrec
}

trait Conversions {
  /**
   * Because these are implicit, a File or URL passed where the Java type is expected is converted
   * by calling toJava.
   */
  implicit def DrxFileToJavaFile(file: File) = file.toJava
  implicit def DrxURLToJava(url: URL) = url.toJava

  /**
   * Conversions go only to types at least as wide as the source's size: U4 converts to Byte,
   * Short, Int and Long, but U32 only to Long, so a U32 never silently becomes an Int.
   */
  implicit def DrxU4ToByte(u: U4) = u.toByte
  implicit def DrxU4ToShort(u: U4) = u.toShort
  implicit def DrxU8ToShort(u: U8) = u.toShort
  implicit def DrxU4ToInt(u: U4) = u.toInt
  implicit def DrxU8ToInt(u: U8) = u.toInt
  implicit def DrxU16ToInt(u: U16) = u.toInt
  implicit def DrxU4ToLong(u: U4) = u.toLong
  implicit def DrxU8ToLong(u: U8) = u.toLong
  implicit def DrxU16ToLong(u: U16) = u.toLong
  implicit def DrxU32ToLong(u: U32) = u.toLong
}

trait Enrich {
  /**
   * Wraps plain primitives the other way: Byte in U8, Short in U16, Int in U32, Long in U64, which
   * makes those classes' methods callable on ordinary numbers.
   */
  @inline implicit final def DrxU8(p: Byte) = new U8(p)
  @inline implicit final def DrxU16(p: Short) = new U16(p)
  @inline implicit final def DrxU32(p: Int) = new U32(p)
  @inline implicit final def DrxU64(p: Long) = new U64(p)

  @inline implicit final def richDrxProcessBuilder(p: scala.sys.process.ProcessBuilder) = new cross.DrxProcessBuilder(p)

  /**
   * Each StringContext wrapper adds a string interpolator prefix, defined in the named object, to
   * string literals.
   */
  @inline implicit final def DrxFormatStringContext(sc: StringContext) = new Format.FormatStringContext(sc)
  @inline implicit final def DrxParseStringContext(sc: StringContext) = new Parse.ParseStringContext(sc)
  @inline implicit final def DrxURLStringContext(sc: StringContext) = new URL.URLStringContext(sc)
  @inline implicit final def DrxFileStringContext(sc: StringContext) = new File.FileStringContext(sc)
  @inline implicit final def DrxGlobStringContext(sc: StringContext) = new Glob.GlobStringContext(sc)
  /**
   * Generic over any A, like richDrxAny, so the BoundOps methods are offered on every value.
   */
  @inline implicit final def DrxBoundOps[A](a: A) = new Bound.BoundOps(a)

  @inline implicit final def richDrxLong(v: Long) = new DrxLong(v)
  @inline implicit final def richDrxInt(v: Int) = new DrxInt(v)
  @inline implicit final def richDrxShort(v: Short) = new DrxShort(v)
  @inline implicit final def richDrxByte(v: Byte) = new DrxByte(v)
  @inline implicit final def richDrxFloat(v: Float) = new DrxFloat(v)
  @inline implicit final def richDrxDouble(v: Double) = new DrxDouble(v)
  @inline implicit final def richDrxChar(v: Char) = new DrxChar(v)
  @inline implicit final def richDrxBoolean(v: Boolean) = new DrxBoolean(v)
  @inline implicit final def richDrxRegex(v: scala.util.matching.Regex) = new DrxRegex(v)
  @inline implicit final def richDrxString(v: String) = new DrxString(v)

  /**
   * Byte arrays also match the generic richDrxArray, so methods only that wrapper defines remain
   * available on them.
   */
  @inline implicit final def richDrxArrayByte(v: Array[Byte]) = new DrxArrayByte(v)
  @inline implicit final def richDrxArrayArrayByte(v: Array[Array[Byte]]) = new DrxArrayArrayByte(v)
  @inline implicit final def richDrxTraversabelArrayByte(v: Iterable[Array[Byte]]) = new DrxTraversableArrayByte(v)
  @inline implicit final def richDrxArrayInt(v: Array[Int]) = new DrxArrayInt(v)
  @inline implicit final def richDrxArrayLong(v: Array[Long]) = new DrxArrayLong(v)
  @inline implicit final def richDrxArrayDouble(v: Array[Double]) = new DrxArrayDouble(v)

  @inline implicit final def richDrxArray[A](v: Array[A]) = new DrxArray(v)
  @inline implicit final def richDrxIndexedSeq[A](v: IndexedSeq[A]) = new DrxIndexedSeq(v)
  @inline implicit final def richDrxSeq[A](v: Seq[A]) = new DrxSeq(v)
  @inline implicit final def richDrxIterable[A](v: Iterable[A]) = new DrxTraversable(v)
  /**
   * Iterators get their own wrapper instead of the Iterable one, keeping single-pass sources
   * apart.
   */
  @inline implicit final def richDrxIterator[A](v: Iterator[A]) = new DrxTraversableOnce(v)

  @inline implicit final def richDrxMap[A, B](v: Map[A, B]) = new DrxMap(v)
  @inline implicit final def richDrxSet[A](v: Set[A]) = new DrxSet(v)
  @inline implicit final def richDrxList[A](v: List[A]) = new DrxList(v)
  @inline implicit final def richDrxBitSet(v: scala.collection.immutable.BitSet) = new DrxBitSet(v)

  @inline implicit final def richDrxFrame(v: java.awt.Frame) = new DrxFrame(v)
  /**
   * Applies only to an optional function from A to A, not to Options in general.
   */
  @inline implicit final def richDrxOptionApplyIf[A](v: Option[A=>A]) = new DrxOptionApplyIf(v)

  @inline implicit final def richDrxAny[A](v: A) = new DrxAny(v)
  @inline implicit final def richDrxFuture[A](v: scala.concurrent.Future[A]) = new DrxFuture(v)
  @inline implicit final def richDrxOption[A](v: Option[A]) = new DrxOption(v)
  @inline implicit final def richDrxTry[A](v: scala.util.Try[A]) = new DrxTry(v)

  @inline implicit final def richDrxTuple2[A, B](v: (A,B)) = new DrxTuple2(v)
  @inline implicit final def richDrxTuple3[A, B, C](v: (A,B,C)) = new DrxTuple3(v)
}

/**
 * The object form lets callers import Predef._, while All stays a trait that other objects can mix
 * in.
 */
object Predef extends All
trait All extends
  Constants with
  Style with
  FlatScala with
  Conversions with
  Enrich {
}
