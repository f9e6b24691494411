/*
 * Tests JavaFX sketch windows end to end on a real display. Each test is skipped when DISPLAY is
 * unset. Input is driven through a JavaFX Robot on the FX thread, and results are polled until
 * they appear or ten seconds pass. Other checks cover snapshots and saves, opening windows again
 * after all have closed, a child JVM that exits once its window closes, screen geometry, and live
 * reloading of a script run by Drxl.
 */
package cc.drx

import org.junit.Assert._
import org.junit.{Assume, Before, Test}
import java.util.concurrent.{CountDownLatch, FutureTask, TimeUnit}
import javafx.application.Platform
import javafx.scene.input.{KeyCode, MouseButton}

class SketchTest {
  @Before def needsADisplay(): Unit = Assume.assumeTrue("no display", System.getenv("DISPLAY") != null)

  /**
   * Runs f on the FX thread and blocks up to 10 s for its value. A failure inside f surfaces from
   * get wrapped in an ExecutionException.
   */
  private def onFx[A](f: => A): A = { val task = new FutureTask[A](() => f); Platform.runLater(task); task.get(10, TimeUnit.SECONDS) }
  /**
   * Polls every 50 ms for up to 10 s, then asserts once more so a timeout reports the message.
   */
  private def eventually(what: String)(test: => Boolean): Unit = {
    val end = System.nanoTime + 10e9
    while (!test && System.nanoTime < end) Thread.sleep(50)
    assertTrue(what, test)
  }

  @Test def sketchWindowDrawsAndTakesInput(): Unit = {
    @volatile var g: DrawContext = null
    val firstFrame = new CountDownLatch(1)
    val app = SketchAppFX.launch("drx sketch test")
    @volatile var other: DrawContext = null
    // A second window launched before the first draws; the test later checks that both keep
    // drawing.
    SketchAppFX.launch("launched together") += { dc => other = dc }
    // Saves the context and signals the first drawn frame, so the test waits on the latch instead
    // of sleeping.
    app += { dc => g = dc; dc ! Style.Background(Color.White); dc ! (Circ(Vec(100, 100), 40) ~ Color.Red.fill); firstFrame.countDown() }
    assertTrue(firstFrame.await(20, TimeUnit.SECONDS))
    val frame = g.frame
    eventually("frames advance")(g.frame > frame + 5 && g.fps > 0)

    eventually("a window launched together draws")(other != null && other.frame > 2)
    other.close()
    val stage = onFx(javafx.stage.Window.getWindows.asScala.collectFirst { case s: javafx.stage.Stage if s.getTitle == "drx sketch test" => s }.get)
    val snap = g.snapshot.asInstanceOf[ImgAwt].img
    assertEquals(Color.Red.argb, snap.getRGB(100, 100))
    assertEquals(Color.White.argb, snap.getRGB(300, 300))

    // Stage position plus the scene's offset inside it gives the screen point of scene (0, 0), so
    // robot moves land at the sketch's own coordinates.
    val (x0, y0) = onFx((stage.getX + stage.getScene.getX, stage.getY + stage.getScene.getY))
    val robot = onFx(new javafx.scene.robot.Robot)
    var released: Option[Vec] = None
    g.onRelease(v => released = Some(v))
    onFx(robot.mouseMove(x0 + 50, y0 + 60))
    eventually("mouse moved")(g.mouse == Vec(50, 60))
    onFx(robot.mousePress(MouseButton.PRIMARY))
    eventually("pressed")(g.press == Some(Vec(50, 60)))
    onFx(robot.mouseMove(x0 + 90, y0 + 80))
    // The drag is reported as a line from the press point to the current mouse position.
    eventually("dragged from the press")(g.drag == Some(Line(Vec(50, 60), Vec(90, 80))))
    onFx(robot.mouseRelease(MouseButton.PRIMARY))
    // After release the callback gets the release point and the drag is cleared.
    eventually("released")(released == Some(Vec(90, 80)) && g.drag.isEmpty)
    onFx(robot.mouseWheel(2))
    eventually("scrolled")(g.scrollSum != Vec.zero)

    var ctrlA = 0
    g.keyboard.on("ctrl-a") { ctrlA += 1 }
    onFx(robot.keyPress(KeyCode.A))
    eventually("a held")(g.keyboard("a"))
    onFx(robot.keyRelease(KeyCode.A))
    eventually("a released")(!g.keyboard("a"))
    // Control is held around the A press, so only the "ctrl-a" binding fires.
    onFx { robot.keyPress(KeyCode.CONTROL); robot.keyPress(KeyCode.A); robot.keyRelease(KeyCode.A); robot.keyRelease(KeyCode.CONTROL) }
    eventually("ctrl-a callback")(ctrlA == 1)
    var dots = 0
    g.keyboard.on(".") { dots += 1 }
    onFx { robot.keyPress(KeyCode.PERIOD); robot.keyRelease(KeyCode.PERIOD) }
    eventually("period callback")(dots == 1)

    // The print key writes snapshot files under ./export, and files present before the press are
    // excluded.
    val export = File("export").canon
    def snapshots = export.list.filter(_.name.startsWith("snapshot-")).toSet
    val before = snapshots
    onFx { robot.keyPress(KeyCode.PRINTSCREEN); robot.keyRelease(KeyCode.PRINTSCREEN) }
    // read it once it is whole: the key's handler may still be writing it
    def savedImage = (snapshots -- before).headOption.flatMap(f => Try(javax.imageio.ImageIO.read(f.file)).toOption.filter(_ != null))
    eventually("print key snapshot")(savedImage.isDefined)
    try assertEquals(Color.Red.argb, savedImage.get.getRGB(100, 100))
    finally (snapshots -- before).foreach(_.file.delete())
    val shot = g.save(IOTest.tempDir() / "shot.jpg").get
    val px = Color(javax.imageio.ImageIO.read(shot.file).getRGB(100, 100))
    // JPEG is lossy, so red and green only need to be within 16 of pure red.
    assertTrue(s"jpeg pixel $px", (px.r - Color.Red.r).abs < 16 && (px.g - Color.Red.g).abs < 16)
    // An unknown extension makes save return a Failure.
    assertTrue(g.save(IOTest.tempDir() / "shot.xyz").isFailure)

    @volatile var second: DrawContext = null
    SketchAppFX(dc => second = dc)
    eventually("a second window draws")(second != null && second.frame > 2)
    second.close()
    g.close()
    // Every window is closed here; the next window checks that sketches can still open afterwards.
    eventually("all windows closed")(onFx(javafx.stage.Window.getWindows.isEmpty))
    @volatile var reopened: DrawContext = null
    SketchAppFX(dc => reopened = dc)
    eventually("a window opened after the last one closed draws")(reopened != null && reopened.frame > 2)
    reopened.close()
  }

  @Test def mainEndsWithItsWindow(): Unit = {
    val p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "cc.drx.ClosingSketch").inheritIO().start()
    // The child runs ClosingSketch; waitFor returns true only if its JVM ends within 30 s, and
    // destroy runs whatever happens.
    try assertTrue("the JVM ended", p.waitFor(30, TimeUnit.SECONDS)) finally p.destroy()
  }

  @Test def display(): Unit = {
    val screen = Display.fullScreen()
    assertTrue(screen.size.x > 0 && screen.size.y > 0)
    // The test expects the full screen to equal the bounds of all screens.
    assertEquals(screen, Display.allScreens)
    assertTrue(Display.insets().size.x <= screen.size.x)
    val f = Display.screenshot(IOTest.tempDir() / "shots/screen.png").get
    assertEquals(screen.size.x.toInt, javax.imageio.ImageIO.read(f.file).getWidth)
  }

  @Test def drxlLiveCoding(): Unit = {
    val dir = IOTest.tempDir().canon
    // Snippets are separated by blank lines: the first registers a drawing callback that saves
    // frame 10, and the second writes first.txt.
    val script = IOTest.write(dir / "my.sc",
      """sketch += {g => g ! Circ(Vec(50,50), 20); if (g.frame == 10) { g.save(cwd / "frame.png"); () }}
        |
        |java.nio.file.Files.writeString((cwd / "first.txt").file.toPath, "one")
        |""".stripMargin)
    val p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "cc.drx.Drxl", script.path)
      .directory(dir.file).redirectErrorStream(true).redirectOutput((dir / "out.txt").file).start()
    try {
      eventually("first snippet ran")((dir / "first.txt").isFile)
      eventually("the window drew ten frames")((dir / "frame.png").isFile)
      // Appends two more snippets to the script: one writes second.txt and the other refers to an
      // undefined name, so a rerun should run the new code and print the error.
      IOTest.write(script, IOTest.read(script) + "\n\njava.nio.file.Files.writeString((cwd / \"second.txt\").file.toPath, \"two\")\n\nnoSuchName\n")
      eventually("changed snippet ran")((dir / "second.txt").isFile)
      eventually("failing snippet printed")(IOTest.read(dir / "out.txt").contains("Error: {noSuchName}"))
      // Rewriting the script must not print the watching message a second time.
      assertEquals(1, "watching file".r.findAllIn(IOTest.read(dir / "out.txt")).size)
    } finally p.destroy()
  }
}

/** Closes its own window after a few frames, so that its main returns. */
object ClosingSketch extends SketchAppFX { this += { g => if (g.frame == 5) g.close() } }
