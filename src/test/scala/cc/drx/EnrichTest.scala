/*
 * Exercises cc.drx's enrichments for strings, parsing, formatting, versions, macros, logging,
 * Base64, collections, trees and the clipboard through JUnit assertions, with each @Test method
 * covering one area. The companion object holds small fixture types that the macro tests reflect
 * over, plus printed, which captures what a block writes to the console. Log and Macro.pp are
 * checked through printed. smallUtilities saves and restores the java.awt.headless property around
 * its Jansi call so that the clipboard test's headless check still sees the original value.
 */
package cc.drx

import org.junit.Assert._
import org.junit.{Assume, Test}

object EnrichTest {
  sealed trait Fruit
  case object Apple extends Fruit
  case object Pear extends Fruit
  case class Point(x: Int, label: String)
  /**
   * The extra factory adds x and y into the single x field, and macros expects parseLookup to use
   * it when x, y and label are all present (x=1, y=2 gives Point(3, "p")) but the two-field
   * constructor when y is missing.
   */
  object Point { def apply(label: String, x: Int, y: Int): Point = Point(x + y, label) }
  case class Tag(name: String)

  /** What body prints on the console. */
  def printed(body: => Any): String = {
    val out = new java.io.ByteArrayOutputStream
    // Console.withOut rebinds only Scala's Console.out for the dynamic extent of body, so text
    // written straight to System.out is not captured; body is by-name and runs exactly once here.
    Console.withOut(out)(body)
    out.toString("UTF-8")
  }
}

class EnrichTest {
  import EnrichTest._

  @Test def stringHelpers(): Unit = {
    // fit pads with trailing spaces up to the width and cuts longer strings; Style.Right with "0"
    // pads on the left instead, so "42" at width 5 becomes "00042".
    assertEquals("ab   ", "ab".fit(5))
    assertEquals("abc", "abcdef".fit(3))
    assertEquals("00042", "42".fit(5, Style.Right, "0"))
    assertEquals(255L, "ff".base(16))
    // +++ appends the content of a Some and leaves the string as it is for None.
    assertEquals("a-b", "a" +++ Some("-b"))
    assertEquals("a", "a" +++ None)
    assertEquals("*k*", "k".wrap("*"))
    // wrap closes an opening bracket with its partner, while a symbol such as "*" is repeated on
    // both sides.
    assertEquals("(k)", "k".wrap("("))
    assertTrue("sbt".soundsLike("SBTT"))
    assertFalse("sbt".soundsLike("gradle"))
    assertEquals("\"q\"", "q".quote)
    assertEquals("q", "\"q\"".unQuote)
    // The width counts the ellipsis, so truncate(3) keeps two letters plus "…".
    assertEquals("ab…", "abcdef".truncate(3))
    // Every listed substring is removed wherever it appears, so "(a, b)" loses "(", ")" and ","
    // and becomes "a b".
    assertEquals("a b", "(a, b)".strip(Array("(", ")", ",")))
    assertEquals("x", "refs/tags/x".strip(List("refs/tags/", "refs/heads/")))
    assertEquals(Color.Pink.ansi("scala> "), "scala> ".ansi(fg = Color.Pink))
    assertTrue("a+b".r.ignoreCase.matchesFully("AAB"))
    assertFalse("a+".r.matchesFully("aab"))
    assertTrue("/scala-2.13/".r.existsMatch("/opt/scala-2.13/lib"))
    // getOrElse on a Boolean returns the first argument when true; OS.java8 is expected false
    // here, matching osFacts.
    assertEquals("7", OS.java8.getOrElse("8", "7"))
    assertEquals("8", true.getOrElse("8", "7"))
  }

  @Test def parsingValues(): Unit = {
    // Hex with a 0x or # prefix is read as a bit pattern, so values above Int.MaxValue come back
    // as the same negative Int as the literal.
    assertEquals(0xFFE41A1C, Parse[Int]("0xFFE41A1C"))
    assertEquals(0xFF112233, Parse[Int]("#FF112233"))
    assertEquals(-12, Parse[Int](" -12 "))
    // Underscores are ignored as digit separators, so "1_744278" reads as 1744278.
    assertEquals(1744278L, Parse[Long]("1_744278"))
    assertEquals(Some(true), Parse.get[Boolean]("TRUE"))
    assertEquals(None, Parse.get[Int]("x1"))
    assertEquals(Vector(1.5, 2.0, 3.0), Parse.split[Double]("1.5, 2;3"))
    assertEquals(Color.Red, Color("Red"))
    assertEquals(Color(0xFFFF0000), Color("#ff0000"))
    assertEquals(Color(0xFFFF0000), Color("red"))
    // A four-digit hex form expands each nibble into a byte as ARGB: 8 becomes 88 alpha, f becomes
    // FF red, and 0 and 0 become 00 green and blue.
    assertEquals(Color(0x88FF0000), Color("#8f00"))
    // Six hex digits get an opaque FF alpha added in front.
    assertEquals(Color(0xFFFF8800), Color("ff8800"))
    assertEquals(Date(2015, 6, 23, 19, 20), Parse[Date]("2015-06-23T19:20Z"))
    assertEquals(Ratio(3, 4), Parse[Ratio]("3/4"))
    // Semicolons separate rows, so the matrix is [[1,2],[3,4]] and its determinant is 1*4 - 2*3 =
    // -2.
    assertEquals(-2.0, Parse[Matrix.Matrix2]("1 2; 3 4").det, 1e-12)
    assertEquals(Bound(1.0, 2.0), Parse[Bound[Double]]("1 2"))
  }

  @Test def stringMaps(): Unit = {
    // Dotted keys act as paths: m / "a" scopes to the keys under a., which is why that view lists
    // only "b".
    val m = StringMap(Map("a.b" -> "3", "list" -> "1,2 3", "name" -> "drx"))
    assertEquals(Some(3), m.get[Int]("a.b"))
    assertEquals(Some(3), (m / "a").get[Int]("b"))
    assertEquals(List("b"), (m / "a").keys)
    assertEquals(Vector(1, 2, 3), m.split[Int]("list"))
    // A missing key splits to an empty vector, while apply on a missing key fails with NoSuchKey
    // (last assertion).
    assertEquals(Vector(), m.split[Int]("missing"))
    assertEquals(7, m.getOrElse("missing", 7))
    assertEquals(Some(("drx", "3", "1,2 3")), m.get("name", "a.b", "list"))
    // The multi-key get yields a tuple only when every key exists; one missing key gives None for
    // the whole tuple.
    assertEquals(None, m.get("name", "missing", "list"))
    assertEquals(Exception.NoSuchKey("missing"), scala.util.Try(m[Int]("missing")).failed.get)
  }

  @Test def formatting(): Unit = {
    assertEquals("a:1", Format.kv(Symbol("a") -> 1))
    assertEquals("k:v", Format.kv("k" -> "v"))
    assertEquals(Color.Blue.ansi("a") + ":1", Format.kvColor(Symbol("a") -> 1))
    // kson renders a name followed by key:value pairs; the ANSI colouring is stripped before
    // comparing.
    assertEquals("root k:1", Ansi.strip(Ansi.kson("root", "k" -> 1)))
    assertEquals(Color.Red.ansi("hi"), Color.Red("hi"))
    assertEquals("hi", Ansi.strip(Color.Red("hi")))
  }

  @Test def versions(): Unit = {
    // Components compare numerically, so 1.10 is above 1.9 because 10 > 9, unlike a plain string
    // comparison.
    assertTrue(Version("1.10") > Version("1.9"))
    assertTrue(Version("1.2.3") < Version("1.2.10"))
    assertEquals(List("0.9", "1.0", "1.10", "1.9.1").map(Version(_)).sorted.map(_.str), List("0.9", "1.0", "1.9.1", "1.10"))
    // similar compares leading components, so the _292 build suffix and extra components of
    // 1.8.0_292 do not matter.
    assertTrue(Version("1.8.0_292") similar "1.8")
    assertFalse(Version("1.7.0") similar "1.8")
    // With depth 1 only the major component counts, so 11.0.2 matches "11.x" and 17.0.2 does not.
    assertTrue(Version("11.0.2").similar("11.x", 1))
    assertFalse(Version("17.0.2").similar("11.x", 1))
    assertTrue(Version("1.0.2").isFinal)
    // SNAPSHOT and RC qualifiers make a version non-final, and a pre-release sorts before its
    // final release: 1.0-RC1 < 1.0.
    assertFalse(Version("1.0-SNAPSHOT").isFinal)
    assertFalse(Version("2.0.0-RC1").isFinal)
    assertEquals(List("0.9", "1.0-RC1", "1.0"), List("1.0", "1.0-RC1", "0.9").map(Version(_)).sorted.map(_.str))
    val now = Date(2020, 1, 1)
    assertTrue(Version.kryptonNext("a", now).str > "a")
    // The next krypton version for a date is expected to be a prefix of that date's krypton
    // string.
    assertTrue(now.krypton.krypton.startsWith(Version.kryptonNext("a", now).str))
  }

  @Test def macros(): Unit = {
    val red = 3
    assertEquals(Set(Apple, Pear), Macro.sealedOf[Fruit])
    assertEquals(Some(Pear), Macro.findSealedOf[Fruit]("Pear"))
    assertEquals(None, Macro.findSealedOf[Fruit]("Plum"))
    // nameOf reads the source identifier of its argument, not its value.
    assertEquals("red", Macro.nameOf(red))
    assertEquals(List("x", "label"), Macro.fieldsOf[Point])
    assertEquals(List("red" -> 3), Macro.kv(red))
    // For a selection such as Point(1, "p").label, the key taken is the last member name, "label".
    assertEquals("red:3 label:p", Macro.kson(red, Point(1, "p").label))
    assertEquals(Color.Blue.ansi("red") + ":3\n", printed(Macro.pp(red)))
    assertEquals(Vector(1, 2, 3), Macro.split[Int]("1 2 3"))
    assertEquals(Some(42), Macro.parse[Int]("42"))
    assertEquals(Some(Pear), Macro.parse[Fruit]("Pear"))
    assertEquals(Some(List(1, 2)), Macro.parse[List[Int]]("1 2"))
    // Lookup values are parsed per field, and a field that fails to parse ("one" for an Int) makes
    // the whole result None.
    assertEquals(Some(Point(3, "p")), Macro.parseLookup[Point](Map("x" -> "1", "y" -> "2", "label" -> "p").get))
    assertEquals(Some(Point(1, "p")), Macro.parseLookup[Point](Map("x" -> "1", "label" -> "p").get))
    assertEquals(None, Macro.parseLookup[Point](Map("x" -> "one", "label" -> "p").get))
    assertEquals(Some(Tag("t")), Macro.parseLookup[Tag](Map("name" -> "t").get))
  }

  @Test def logThroughTheLogLevel(): Unit = {
    val red = 3
    val line = Ansi.strip(printed(Log(red)))
    // Log prints name:value followed by the call site's file name and line, which the regex
    // matches after ANSI codes are stripped.
    assertTrue(line, line.matches("red:3 .*EnrichTest.scala:\\d+\\s*"))
    var evaluated = false
    def touch = { evaluated = true; 1 }
    locally {
      // With an implicit LogLevel.None in scope Log prints nothing and never evaluates its
      // argument, which is why evaluated is still false afterwards.
      implicit val quiet: LogLevel = LogLevel.None
      assertEquals("", printed(Log(touch)))
    }
    assertFalse(evaluated)
  }

  @Test def base64(): Unit = {
    val rand = new scala.util.Random(1)
    // Sizes 0 to 10 cover every remainder mod 3, so every padding case is compared against the JDK
    // encoder and round-tripped.
    for (n <- 0 to 10) {
      val bytes = Array.fill(n)(rand.nextInt(256).toByte)
      val text = Base64.encode(bytes)
      assertEquals(java.util.Base64.getEncoder.encodeToString(bytes), text)
      assertArrayEquals(bytes, Base64.decode(text))
    }
    // Three characters are not a whole four-character group, and this input is expected to decode
    // to an empty array rather than throw.
    assertArrayEquals(Array[Byte](), Base64.decode("abc"))
  }

  @Test def smallUtilities(): Unit = {
    assertEquals(3, Alg.levenshtein("kitten", "sitting"))
    // maxDistance caps the result: "a" to "abcdefgh" needs 7 edits but 2 is returned.
    assertEquals(2, Alg.levenshtein("a", "abcdefgh", maxDistance = 2))
    val bloom = Bloom(1000, 0.99)
    // For 1000 items the filter is expected to use 9586 bits and 7 hashes, and its p reports a
    // false-positive rate near 0.01.
    assertEquals((9586, 7), (bloom.m, bloom.k))
    assertEquals(0.01, bloom.p, 0.001)
    var calls = 0
    val squares = Cache { x: Int => calls += 1; x * x }
    // Tuple elements evaluate left to right, so calls is read after both lookups; the value 1
    // shows the second squares(3) came from the cache.
    assertEquals((9, 9, 1), (squares(3), squares(3), calls))
    // The number is the capture group to return; pluckAll yields it for every match in order.
    assertEquals(List("1", "22"), Pluck("""(\d+)""".r, 1).pluckAll("a1b22").toList)
    assertEquals(Some(("x", "3")), Pluck("""(\w)=(\d)""".r, 1, 2).pluck("x=3"))
    assertEquals(Some("3"), "x=3".pluck(Pluck("""x=(\d)""".r, 1)))
    val headless = System.getProperty("java.awt.headless")
    assertEquals(5, Jansi(2 + 3))
    // setProperty rejects a null value, so an originally unset property is cleared instead; either
    // way the clipboard test's headless check sees the original setting.
    if (headless == null) System.clearProperty("java.awt.headless") else System.setProperty("java.awt.headless", headless)
  }

  @Test def collections(): Unit = {
    // Only adjacent equal keys form a run, so the two 1s stay in separate groups.
    assertEquals(Vector(Vector(1), Vector(2, 2), Vector(1)), List(1, 2, 2, 1).groupRunsBy(identity))
    // Pairs stop at the shorter input, so the 3 has no partner and is dropped.
    assertEquals(List(11, 22), Vector(1, 2, 3).zipTo(List(10, 20))(_ + _).iterator.toList)
    assertEquals((List(0, 2, 4), List(1, 3)), ((0 to 4).iterator.evens.iterator.toList, (0 to 4).iterator.odds.iterator.toList))
    // skip(2) drops two elements after each kept one, keeping 0, 3 and 6.
    assertEquals(List(0, 3, 6), (0 to 7).skip(2).iterator.toList)
    assertEquals(Map("a" -> 1, "bb" -> 2), List("a", "bb").mapWith(_.length))
    assertEquals(Map(true -> 2, false -> 1), List(1, 2, 3).countBy(_ % 2 == 1))
    assertEquals(Ratio(2, 3), List(1, 2, 3).ratioWhere(_ > 1))
    // Each item is padded to the longest width plus one space: 3 + 1 = 4, so "ab  " then "cde ".
    assertEquals("ab  cde ", List("ab", "cde").fitString)
    assertEquals("a b", Seq("a", "b").mkSpaces)
    // The implicit Rand seeds shuffle and rand; the checks hold for any seed, as a permutation and
    // as membership in the source set.
    implicit val rand: Rand = Rand(3)
    assertEquals((1 to 20).toList, (1 to 20).shuffle.iterator.toList.sorted)
    assertTrue(List(1, 2).rand.take(20).forall(Set(1, 2)))
    import Implicit.ec
    // mapLinear is expected to return results in input order.
    assertEquals(List(2, 4), List(1, 2).mapLinear(x => Future(x * 2)).block(Time(5)).get)
    assertTrue(List(1, 1).same && !List(1, 2).same)
    // toTuple2 accepts a longer list and takes its first two elements, but toTuple3 on two
    // elements fails with ArgumentSize.
    assertEquals(scala.util.Success((1, 2)), List(1, 2, 3).toTuple2)
    assertEquals(scala.util.Failure(Exception.ArgumentSize), List(1, 2).toTuple3)
    assertTrue(List(1, 2, 3, 4).containsSubsequence(List(2, 4)))
    // Subsequence matching allows gaps but keeps order, so 3 followed by 1 is not found.
    assertFalse(List(1, 2, 3).containsSubsequence(List(3, 1)))
    // Transposing stops at the shortest row, so the 9 has no partner and is dropped.
    assertEquals(List(List(1, 3), List(2, 4)), List(List(1, 2, 9), List(3, 4)).transposeSafe.map(_.toList).toList)
  }

  @Test def trees(): Unit = {
    import alt.{Branch, Tree}
    val abc = Branch("a") / "b" / "c"
    assertEquals("a / b / c", abc.toString)
    // A tree holds every prefix of the branches added to it, so a / b is contained while a lone b
    // is not.
    val tree = Tree(abc) + (Branch("a") / "x")
    assertTrue(tree.contains(Branch("a") / "b"))
    assertFalse(tree.contains(Branch("b")))
    assertTrue(tree.startsWith(abc))
    // supports accepts a branch that extends a stored one by one more node; an empty tree supports
    // nothing.
    assertTrue(tree.supports(abc / "d"))
    assertFalse(Tree.empty[String].supports(abc))
    // Adding a tree to itself adds no duplicate branches.
    assertEquals(Tree(abc), Tree(abc) ++ Tree(abc))
  }

  @Test def clipboard(): Unit = {
    // On a headless JVM the test is skipped rather than failed, since there is no system
    // clipboard.
    Assume.assumeFalse("no display", java.awt.GraphicsEnvironment.isHeadless)
    Clipboard := "drx clip"
    assertEquals("drx clip", Clipboard.toString)
    // := replaces the system clipboard's text and += appends to it.
    Clipboard += "!"
    assertEquals("drx clip!", Clipboard.toString)
  }
}
