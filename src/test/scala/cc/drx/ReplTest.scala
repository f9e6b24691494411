/*
 * Tests the Scala evaluator and REPL. Eval is checked through its main, typed and untyped eval,
 * and a compiled function that can be called repeatedly. Repl runs in a child JVM fed commands on
 * stdin, and as an in-process interpreter with values bound from the test.
 */
package cc.drx

import org.junit.Assert._
import org.junit.Test
import EnrichTest.printed

class ReplTest {
  @Test def eval(): Unit = {
    assertEquals("21", printed(Eval.main(Array("3*7"))).trim)
    assertEquals("4", printed(Eval.main(Array())).trim)
    assertEquals(2, Eval.eval[Int]("1+1"))
    assertEquals("drx", Eval.evalAny("\"drx\""))
    val twice = Eval.compile("2*21")
    assertEquals((42, 42), (twice(), twice()))
    // main expects an Int result, so a String expression ends in a ClassCastException.
    assertThrows(classOf[ClassCastException], () => Eval.main(Array("\"not an Int\"")))
  }

  @Test def replProgram(): Unit = {
    val cp = System.getProperty("java.class.path")
    // Stdin holds two expressions and then :quit; the child must exit with code 0 and print
    // "Done." last.
    val (code, out) = BootLauncherTest.run(IOTest.tempDir(), "3.factorial\nColor.Red\n:quit\n", "java", "-cp", cp, "cc.drx.Repl")
    assertEquals(out, 0, code)
    assertTrue(out, out.contains(s"Welcome to cc.drx.Repl, a scala repl with default inputs and launcher support (scala:2.13.18 java:${OS.javaVersion})"))
    assertTrue(out, out.contains("scala> val res0: Int = 6") && out.contains("val res1: cc.drx.Color = Color(0xFFE41A1C)"))
    assertTrue(out, out.trim.endsWith("Done."))
    // With -v the banner is followed by a class trace and the injected classpath.
    val (_, verbose) = BootLauncherTest.run(IOTest.tempDir(), ":quit\n", "java", "-cp", cp, "cc.drx.Repl", "-v")
    assertTrue(verbose, verbose.contains("#-- class trace") && verbose.contains("isSBT:false") && verbose.contains("#-- injected classpath:"))
  }

  @Test def interpreter(): Unit = {
    val repl = Repl()
    assertEquals("Success", (repl ! "val x = 1+1").toString)
    assertTrue(repl.complete("Lis").contains("List"))
    val box = new java.util.concurrent.atomic.AtomicInteger
    repl.bind("box", "java.util.concurrent.atomic.AtomicInteger", box)
    repl.bind("y", "Int", 41)
    // The binding lets the evaluated code change the test's own object: x is 2 and y is 41, so 2 +
    // 41 - 1 sets it to 42.
    assertEquals("Success", repl.eval("box.set(x + y - 1)").toString)
    assertEquals(42, box.get)
    // An undefined name gives an Error result instead of an exception.
    assertEquals("Error", repl.eval("box.set(undefinedName)").toString)
  }
}
