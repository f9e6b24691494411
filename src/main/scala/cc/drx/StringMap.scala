/*
 * StringMap turns a string lookup plus a key list into typed access. Values are fetched as strings
 * and converted by implicit Parsable or MacroParsable instances, and the trait's defaulting,
 * splitting, throwing and multi-key variants are all built on getString. Scoped wraps another map
 * with a prefix that mkPath joins onto each lookup, so nested keys read like paths.
 * StringMap.apply adapts a plain Map. Cached memoizes lookups in concurrent TrieMaps, and its
 * string, parsed and split caches all consult one record of missing keys.
 */
package cc.drx
import Parsable.ParsableString

/** getString and keys are the only members of this trait that you have to supply yourself. The rest is goodies.
  */
trait StringMap {

  /** required methods */
  def getString(key: String): Option[String]
  def keys: List[String]

  /** get[T] */
  def get[T](key: String)(implicit parser: Parsable[T]): Option[T] = getString(key).map(parser(_))
  /**
   * The for-comprehension yields None as soon as any key is missing, and the parsers run only
   * after every string has been found.
   */
  def get[A, B](keyA: String, keyB: String, parserA: Parsable[A], parserB: Parsable[B]): Option[(A, B)] =
    for {
      a <- getString(keyA)
      b <- getString(keyB)
    } yield (parserA(a), parserB(b))
  /**
   * Supplies ParsableString for each of the three keys, so the values come back unparsed.
   */
  def get(keyA: String, keyB: String, keyC: String): Option[(String, String, String)] =
    get(keyA, keyB, keyC, ParsableString, ParsableString, ParsableString)
  def get[A, B, C](
      keyA: String,
      keyB: String,
      keyC: String,
      parserA: Parsable[A],
      parserB: Parsable[B],
      parserC: Parsable[C]
  ): Option[(A, B, C)] =
    for {
      a <- getString(keyA)
      b <- getString(keyB)
      c <- getString(keyC)
    } yield (parserA(a), parserB(b), parserC(c))
  def get[A, B, C, D](
      keyA: String,
      keyB: String,
      keyC: String,
      keyD: String,
      parserA: Parsable[A],
      parserB: Parsable[B],
      parserC: Parsable[C],
      parserD: Parsable[D]
  ): Option[(A, B, C, D)] =
    for {
      a <- getString(keyA)
      b <- getString(keyB)
      c <- getString(keyC)
      d <- getString(keyD)
    } yield (parserA(a), parserB(b), parserC(c), parserD(d))

  /** split[T] */
  def split[T](key: String, sep: String)(implicit parser: Parsable[T]): Vector[T] =
    // A missing key gives an empty Vector rather than None, so an absent key and an empty list
    // look the same to callers.
    getString(key).map(parser.split(_, sep)).getOrElse(Vector())
  def split[T](key: String)(implicit parser: Parsable[T]): Vector[T] =
    getString(key).map(parser.split(_)).getOrElse(Vector())

  /** getMacro[T] */
  def getMacro[T](key: String)(implicit parser: MacroParsable[T]): Option[T] =
    for {
      v <- getString(key)
      t <- parser.get(v)
    } yield t

  /** creates new key strings */
  def mkPath(keys: String*): String = keys.map(_.replaceAllLiterally("/", ".")).mkString(".")
  /**
   * Only the child has its slashes turned into dots; the parent is kept as given, e.g.
   * mkPath("a/b", "c/d") gives "a/b.c.d".
   */
  def mkPath(parent: String, child: String): String = parent + "." + child.replaceAllLiterally("/", ".")

  /** toList / toMap */
  def toList: List[(String, String)] = keys.flatMap(k => getString(k).map(v => (k, v)))
  final def toMap: Map[String, String] = toList.toMap

  /**
   * Throws Exception.NoSuchKey when the key is absent.
   */
  final def apply[T](key: String)(implicit parser: Parsable[T]): T =
    get[T](key)
      .getOrElse(throw Exception.NoSuchKey(key))

  /** misc methods */
  final def contains(key: String) = getString(key).isDefined

  /** Scoping gives you a new StringMap object `/` appends supplied string to all key lookups.
    * It's a cool way to avoid redundant code when looking up a lot of values with the same prefix.
    */
  def /(key: String): StringMap.Scoped = StringMap.Scoped(this, mkPath(key))
  def /(key: Symbol): StringMap.Scoped = this./(key.name)

  /** getOrElse[T]
    * Allows caller to supply a default value, in lieu of providing an Option.
    */
  final def getOrElse[T](key: String, default: T)(implicit parser: Parsable[T]): T =
    get[T](key)(parser).getOrElse(default)
  final def getOrElseMacro[T](key: String, default: T)(implicit parser: MacroParsable[T]): T =
    getString(key).flatMap(v => parser.get(v)).getOrElse(default)
}
object StringMap {
  case class Scoped(ctx: StringMap, key: String) extends StringMap {

    /** required methods */
    def getString(subkey: String): Option[String] = ctx.get(ctx.mkPath(List(key, subkey): _*))(ParsableString)
    /**
     * Returns the parent's keys under "prefix." with that prefix stripped. A key equal to the
     * prefix itself has no trailing dot, so it is not listed.
     */
    def keys: List[String] = {
      val pre = key + "."
      val preSize = pre.size
      ctx.keys.filter(_.startsWith(pre)).map(_.drop(preSize)).toList
    }

    /** get[T] */
    def get[T](implicit parser: Parsable[T]): Option[T] = ctx.get[T](key)
    /**
     * Calls .get on the Option, so a missing key throws NoSuchElementException rather than
     * NoSuchKey.
     */
    def as[T](implicit parser: Parsable[T]): T = ctx.get[T](key).get
    def split[T](implicit parser: Parsable[T]): Vector[T] = ctx.split(key)
    override def split[T](sep: String)(implicit parser: Parsable[T]): Vector[T] = ctx.split(key, sep)
    /**
     * This method and || are operator forms of getOrElse and getOrElseMacro on the scope's own
     * key.
     */
    def |[T](default: T)(implicit parser: Parsable[T]): T = ctx.getOrElse(key, default)(parser)
    def getOrElse[T](default: T)(implicit parser: Parsable[T]): T = ctx.getOrElse(key, default)
    def ||[T](default: T)(implicit parser: MacroParsable[T]): T = ctx.getOrElseMacro(key, default)(parser)
    def getOrElseMacro[T](default: T)(implicit parser: MacroParsable[T]): T = ctx.getOrElseMacro(key, default)(parser)

    /** scoping */
    override def /(override_key: String): StringMap.Scoped = StringMap.Scoped(ctx, ctx.mkPath(List(key, override_key): _*))
  }

  def apply(map: Map[String, String]): StringMap =
    new StringMap {
      // Sorted on the first call to keys and reused after that.
      private lazy val sortedKeys = map.keys.toList.sorted
      def getString(key: String): Option[String] = map.get(key)
      def keys: List[String] = sortedKeys
    }

  /** Cache the results of get, getString, split - just always cache
    */
  trait Cached extends StringMap {
    protected def getStringNoCache(key: String): Option[String]
    /**
     * Parsed values are keyed by the key alone, so later gets return the first parsed value cast
     * to the requested T.
     */
    private val cache = TrieMap.empty[String, Any]
    private val stringCache = TrieMap.empty[String, String]
    private val splitCache = TrieMap.empty[String, Any]
    /**
     * Records keys found missing. All three lookups check it, so one miss short-circuits later
     * string, parsed and split lookups.
     */
    private val nullCache = TrieMap.empty[String, None.type]
    override def getString(key: String): Option[String] = {
      if (stringCache.contains(key)) Some(stringCache(key))
      else if (nullCache.contains(key)) None
      else {
        val res = getStringNoCache(key)
        if (res.isDefined) stringCache(key) = res.get
        else nullCache(key) = None
        res
      }
    }
    override def get[T](key: String)(implicit parser: Parsable[T]): Option[T] = {
      if (cache.contains(key)) Some(cache(key).asInstanceOf[T])
      else if (nullCache.contains(key)) None
      else {
        // Reads getStringNoCache directly, so a first parsed lookup does not fill stringCache.
        val got = getStringNoCache(key)
        val res = got.map(parser.apply(_))
        if (res.isDefined) cache(key) = res.get
        else nullCache(key) = None
        res
      }
    }
    private def splitToCache[T](key: String, splitter: String => Vector[T]): Vector[T] = {
      // splitCache is keyed by the key only, so the split with a separator and the split without
      // one share an entry, and whichever runs first decides it.
      if (splitCache.contains(key)) splitCache(key).asInstanceOf[Vector[T]]
      else if (nullCache.contains(key)) Vector()
      else {
        // Uses the cached getString, so a miss is also recorded in nullCache, and the empty Vector
        // is stored in splitCache.
        val res = getString(key).map(splitter).getOrElse(Vector())
        splitCache(key) = res
        res
      }
    }
    override def split[T](key: String)(implicit parser: Parsable[T]): Vector[T] = splitToCache[T](key, parser.split(_))
    override def split[T](key: String, sep: String)(implicit parser: Parsable[T]): Vector[T] =
      splitToCache[T](key, parser.split(_, sep))
  }
}
