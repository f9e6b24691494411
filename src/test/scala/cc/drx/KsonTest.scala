package cc.drx

import org.junit.Assert._
import org.junit.Test
import EnrichTest.printed

class KsonTest {
  private def points(spec: String, gain: Double = 1.0) =
    // Times are rounded to milliseconds so sums of the 0.1 s step compare exactly; each spec
    // character is one 1 s frame.
    Signal.fromSpec(spec, gain, frameWidth = Time(1), dt = Time(0.1)).map { case (t, v) => ((t.s * 1000).round / 1000.0, v) }.toList

  @Test def signalSpecs(): Unit = {
    // Traced: z holds 0 over frame 0 to 1, C steps to 1 from 1.1 to 2.0, and the last z returns to
    // 0 from 2.1.
    assertEquals(List(0.0 -> 0.0, 1.0 -> 0.0, 1.1 -> 1.0, 2.0 -> 1.0, 2.1 -> 0.0, 3.0 -> 0.0), points("zCz"))
    assertEquals(List(0.0 -> 0.0, 3.0 -> 0.0, 3.1 -> 1.0, 6.0 -> 1.0), points("Z@3C1/3"))
    assertEquals(List(0.0 -> 1.0, 1.0 -> 1.0, 1.1 -> 0.0, 2.0 -> 0.0), points("1 0"))
    // R rises from 0 to 1 over one frame and r falls back, giving the 1 at 2.0.
    assertEquals(List(0.0 -> 0.0, 1.0 -> 0.0, 2.0 -> 1.0, 3.0 -> 0.0, 4.0 -> 0.0), points("zRrz"))
    assertEquals(List(0.0 -> 2.0, 2.0 -> 2.0), points("C2 H"))
    assertEquals(List(0.0 -> 0.0, 0.5 -> 0.0, 0.6 -> -1.0, 1.5 -> -1.0), points("z%0.5cc"))
    // gain multiplies every value: C2 at gain 3 plots as 6.
    assertEquals(List(0.0 -> 6.0, 1.0 -> 6.0), points("C2", gain = 3))
  }

  @Test def signalProgram(): Unit = {
    val plot = printed(Signal.main(Array("Z@3C1/3"))).split("\n")
    assertTrue(plot.head.startsWith("    1.00 |"))
    // Row 11 of the plot is the 0.00 axis, which the signal starts on.
    assertTrue(plot(11).startsWith("    0.00 |*"))
    assertTrue(plot.last.trim.startsWith("0.00s") && plot.last.trim.endsWith("6.00s"))
    val examples = printed(Signal.main(Array()))
    // With no arguments main prints twelve example specs, each under a "#=== '" header.
    assertEquals(12, "#=== '".r.findAllIn(examples).size)
    assertTrue(examples.contains("#=== 'Z@3C1/3'    start at 3s a pulse"))
  }

  @Test def ksonText(): Unit = {
    val kson = Kson("""
      |root  a:1 name: drx tool
      |  child  b:2 list: 1, 2 3 budget: 40hrs @ 3/1
      |    leaf  c:x
      |  other  a:5
      |  pto: 3/15
      |top  d:4
      |""".stripMargin)
    // Indentation nests lines, so a:1 on root is reached as root.a, and values may contain spaces
    // up to the next key.
    assertEquals(Some(1), kson.get[Int]("root.a"))
    assertEquals(Some("drx tool"), kson.getString("root.name"))
    assertEquals(Some("x"), (kson / "root/child" / "leaf").getString("c"))
    assertEquals(List("c"), (kson / "root/child/leaf").keys)
    // An empty path segment is ignored, so kson / "" / "top" reaches top.
    assertEquals(Some(4), (kson / "" / "top").get[Int]("d"))
    assertEquals(Vector(1, 2, 3), kson.split[Int]("root.child.list"))
    assertEquals(Vector(1, 2, 3), (kson / "root" / "child").split[Int]("list", "[ ,]+"))
    // split with ", " as the separator keeps "2 3" together, unlike the default that also splits
    // on spaces.
    assertEquals(Vector("1", "2 3"), (kson / "root/child/list").split[String](", "))
    assertEquals(7, kson.getOrElse("root.missing", 7))
    // Keys under root include nested lines with dotted prefixes.
    assertEquals(List("a", "child.b", "child.budget", "child.leaf.c", "child.list", "name", "other.a", "pto"), (kson / "root").keys.sorted)
    val Seq(root, child, leaf, other, pto, top) = kson.lines
    assertEquals((Some("leaf"), List("leaf", "child", "root"), "root/child/leaf"), (leaf.root, leaf.pathList, leaf.path))
    assertEquals(List(child, root), leaf.scope)
    assertEquals(Some("40hrs @ 3/1"), child.getString("budget"))
    // Inherited lookup walks up the scope, so leaf finds a:1 on root while other finds its own
    // a:5.
    assertEquals((Some("1"), Some("5")), (leaf.getStringInherited("a"), other.getStringInherited("a")))
    // pto has no name before its key, so it has no root name of its own, yet its scope still
    // includes root.
    assertEquals((None, Nil, List(root)), (pto.root, pto.roots, pto.scope))
    assertEquals(Nil, top.scope)
    val later = kson ++ Kson("root  a:9")
    assertEquals(Some(9), later.get[Int]("root.a"))
    // In ++ the right-hand kson wins for repeated keys.
    assertEquals(Some(1), (Kson("root  a:9") ++ kson).get[Int]("root.a"))
  }

  @Test def todoReport(): Unit = {
    val dir = IOTest.tempDir()
    val today = Date.now.floorDay
    // due is three weeks out but clamped to Dec 31 so it stays in the current year.
    val due = { val d = today + 21.day; if (d.cal.y == today.cal.y) d else Date(today.cal.y, 12, 31) }
    // pto is the first weekday in the coming week that falls before due, if any.
    val pto = (1 to 7).map(today + _.day).find(d => d.dayOfWeek.isWeekday && d < due)
    val text = s"""proj  budget: 40hrs @ 1/1  due: ${due.usMonthDay}  dev: jdoe, asmith
      |  feature
      |    [ ] 4h write parser   dev: jdoe
      |    [ ] 8h write printer
      |    [x] 2h done already
      |    [ ] docs
      |  pto: ${pto.map(_.usMonthDay).getOrElse("")}
      |""".stripMargin
    IOTest.write(dir / "my-todo.kson", text)
    IOTest.write(dir / "old/todo-archive.kson", text)
    val report = Ansi.strip(printed(Todo.main(Array(dir.path))))
    assertTrue(report, report.contains("proj Budget(40.0h @ "))
    // Every unchecked task appears with a desc, while the [x] task is left out.
    assertEquals(List("write parser", "write printer", "docs"), "desc:(.*)".r.findAllMatchIn(report).map(_.group(1).trim).toList)
    assertTrue(report.contains("loe:  4h/ 40h  dev:jdoe "))
    assertTrue(report.contains("loe:  4h/ 40h  dev:asmith,jdoe "))
    assertTrue(report.contains("loe: 14h/ 40h  dev:asmith,jdoe "))
    for (section <- List("#=== Parallel scope", "#---proj/feature", "#=== Tasks by utilization pressure", "#=== Calendar now to "))
      assertTrue(section, report.contains(section))
    // Three open tasks totalling 4 + 8 hours plus a default for docs add up to about 22 hours.
    assertTrue(report.contains("count:3 tasks:~22h"))
    assertTrue(report.contains("## " + today.niceWork) || !today.dayOfWeek.isWeekday)
    // No workday heading is printed for the time-off day.
    pto.foreach(d => assertFalse(report.contains("## " + d.niceWork)))
  }

  @Test def depsFromBootKeys(): Unit = {
    // Boot keys that cannot be found, such as "nope", are expected to produce no module.
    assertEquals(Seq(
      sbt.ModuleID("org.scala-sbt", "sbt", "1.1.0", None, sbt.CrossVersion.binary),
      sbt.ModuleID("cc.drx", "drx", "0.1.0", Some("test"), sbt.CrossVersion.disabled)),
      Deps("sbt", "nope", "drx"))
  }
}
