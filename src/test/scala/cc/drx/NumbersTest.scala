/*
 * Checks numeric tools: FFT, curve fitting, ODE integration, time and date arithmetic, bounds and
 * ticks, statistics, random generators, ratios, unsigned integer types, number helpers, matrices,
 * colours, scheduled futures, grids and model functions. Expected values are exact worked cases or
 * known closed forms, compared with tolerances through near. decay is shared by the integration
 * tests as dx/dt = -x, whose exact solution from 1 is e^-t.
 */
package cc.drx

import org.junit.Assert._
import org.junit.Test

class NumbersTest {
  private val x = Symbol("x")
  private val decay = (s: Integrator.State) => s * -1.0
  private def near(expected: Double, actual: Double, eps: Double = 1e-9) = assertEquals(expected, actual, eps)

  @Test def fftOfASine(): Unit = {
    val samples = (0 until 64).map(n => math.sin(2 * math.Pi * 8 * n / 64))
    val fft = FFT(samples, 1.0 / 64)
    near(8.0, fft.peaks.head.freq.hz)
    // 8 cycles over 64 samples at 1/64 s gives 8 Hz, and a unit sine's peak magnitude is N/2 = 32.
    near(0.5 * 32, fft.peaks.head.abs / 2, 1e-6)
    val back = FFT(fft.fft, 1.0 / 64).ifft
    // The inverse transform is expected to return the input, with zero imaginary parts.
    samples.zip(back).foreach { case (s, c) => near(s, c.r); near(0, c.i) }
    // The bound runs from 0 to the Nyquist frequency, half of the 64 Hz sample rate.
    assertEquals(Bound(Frequency(0), Frequency(32)), fft.freqBound)
    near(32, fft.freqBound.dist)
    // 12 samples is not a power of two, and the transform is expected to throw AssertionError.
    assertThrows(classOf[AssertionError], () => FFT(Seq.fill(12)(1.0), 1.0).fft)
  }

  @Test def curveFitting(): Unit = {
    import Math._
    val xs = (0 until 20).map(_ * 0.5)
    // Fitting samples of 1 + 2x + 3x² recovers the coefficients in ascending order.
    val poly = Polynomial.order(2).fit(xs.map(x => (x, 1 + 2 * x + 3 * x * x)))
    poly.coeff.zip(Seq(1.0, 2.0, 3.0)).foreach { case (c, e) => near(e, c, 1e-6) }
    val step = FirstOrderStep(1, 1).fit(xs.map(x => (x, FirstOrderStep(2, 0.5)(x))))
    near(2, step.a, 1e-6); near(0.5, step.w, 1e-6)
    val logistic = Logistic(2, 1, 3, 1, 0, 1)
    // The fit starts from nearby guesses; results are judged by the fitted curve, not the
    // parameters.
    val fitted = Logistic(1.5, 0.5, 2, 1, 0, 1).fit(xs.map(x => (x, logistic(x))))
    xs.foreach(x => near(logistic(x), fitted(x), 1e-4))
    val exp = Exponential(1, 2, -0.3, 0)
    val fittedExp = Exponential(0.5, 1, -0.1, 0).fit(xs.map(x => (x, exp(x))))
    xs.foreach(x => near(exp(x), fittedExp(x), 1e-4))
  }

  @Test def odeIntegration(): Unit = {
    val x0 = Integrator.State(x -> 1.0)
    // One rk4 step of 0.1 s matches e^-0.1 within 1e-6.
    near(math.exp(-0.1), Integrator.rk4(decay, Time(0.1))(x0)(x), 1e-6)
    val fixed = Integrator.fixed(decay, Time(1), 100)(x0)
    // 100 fixed steps reach t = 1 and match e^-1 within 1e-9.
    near(math.exp(-1), fixed(x), 1e-9)
    near(1.0, fixed.t.s)
    near(math.exp(-1), Integrator.fixed(decay, Time(1), 100, Integrator.rk45)(x0)(x), 1e-9)
    for (method <- List(Integrator.rk45, Integrator.fehlberg, Integrator.rk4e)) {
      val end = Integrator.adaptive(decay, Time(1), 10, method)(x0)
      near(1.0, end.t.s, 1e-9)
      near(math.exp(-1), end(x), 1e-4)
    }
    // dx/dt = 3t² integrates to t³, which is 8 at t = 2.
    near(8, Integrator.adaptive(s => Integrator.State(s.t, x -> 3 * s.t.s * s.t.s), Time(2), 4)(Integrator.State(x -> 0.0))(x), 1e-9)
  }

  @Test def timeAndDates(): Unit = {
    near(1.0, 1.s)
    near(7200, 2.hr)
    near(86400, 1.day)
    assertEquals("1.50min", Time(90).format)
    assertEquals("500.00ms", Time(0.5).toString)
    // Passing a unit and zero digits formats 7200 s as "2hr".
    assertEquals("2hr", Time(7200).format(Time(7200), 0))
    near(0.5, Time(1) / Time(2))
    val d = Date("2015-06-23T19:20:30Z")
    assertEquals("2015-06-23T19:20:30Z", d.iso)
    assertEquals(Date(2015, 6, 24), d.round(1.day))
    // Rounding to an hour drops 19:20:30 to 19:00, while rounding to a day moves it up to the
    // 24th.
    assertEquals(Date(2015, 6, 23, 19), d.round(1.hr))
    assertEquals("2015-06-23", d.format(3.day))
    assertEquals(Date(2015, 6, 24, 19, 20, 30), d + 1.day)
    assertEquals(Time(3600), Date(2015, 1, 1, 1) - Date(2015, 1, 1))
    // A range from the later date to the earlier one still steps forward in days 1, 2 and 3.
    assertEquals(List(1, 2, 3), (Date(2015, 1, 3) ~ Date(2015, 1, 1)).by(Time(1.day)).map(_.cal.d).toList)
    assertEquals("2hr ago", (Date.now - 2.hr).toRelativeString)
    assertEquals("2hr from now", (Date.now + 2.hr).toRelativeString)
    assertEquals(d, Date(d.ms.toDouble))
    // floorDay works before 1970 too, staying on Dec 31.
    assertEquals(Date(1969, 12, 31), Date(1969, 12, 31, 12).floorDay)
    // Fractions of a second cut to milliseconds: .5 is 500 ms and .123456 is 123 ms.
    assertEquals(List(500L, 120L, 123L), List("30.5Z", "30.12Z", "30.123456Z").map(s => Date("2015-06-23T19:20:" + s).ms - d.ms))
    val k = Krypton(d)
    // The krypton string round-trips within 2 ms.
    assertTrue(math.abs((Date.krypton("@" + k.krypton) - d).ms) < 2)
    assertTrue(Krypton(d + 1.s) > k)
    assertEquals(k.krypton.take(3), k.day)
    near(36 * Krypton.Span.month, Krypton.Span.stage)
  }

  @Test def boundsScalesAndTicks(): Unit = {
    val b = Bound(0.0, 10.0)
    near(2.5, b.lerp(0.25)); near(0.5, b.ratioOf(5)); near(10, b.sat(12))
    assertTrue(b.contains(3.0)); assertFalse(b.contains(11.0))
    near(50, (b --> Bound(0.0, 100.0))(5.0))
    // Ticks land on round steps: asking for 5 over 0 to 7 gives steps of 2, and extend rounds the
    // end up to 8.
    assertEquals(List(0.0, 2, 4, 6, 8), Bound(0.0, 7.0).ticks(5).toList)
    assertEquals(Bound(0.0, 8.0), Bound(0.0, 7.0).extend(5))
    assertEquals(List(1.0, 10, 100, 1000), Bound(1.0, 1000.0).log.ticks(4).toList)
    // On a log scale 10 sits halfway between 1 and 100.
    near(0.5, Bound(1.0, 100.0).log.ratioOf(10.0), 1e-12)
    near(0.5, Bound(Time(1), Time(100)).log.ratioOf(Time(10)), 1e-12)
    assertEquals(Vector(0.0, 5, 10), 10.take(3))
    near(10, Bound(0.0, 10.0).end)
    // Lists map by position: "b" is index 1 of 3, which is 0.5 in 0 to 1.
    near(0.5, (List("a", "b", "c") --> Bound(0.0, 1.0))("b"))
    assertEquals(1, (List("a", "b", "c") --> List(1, 2))("c"))
    assertEquals(Some(Bound(1, 3)), Bound.find(List(3, 1, 2)))
    // bisect finds where x² >= 2 first holds in 0 to 4, which is √2.
    near(math.sqrt(2), Bound(0.0, 4.0).bisect(x => x * x >= 2)(), 1e-9)
  }

  @Test def statsAndHistograms(): Unit = {
    val s = List(1.0, 2.0, 3.0, 4.0).statBy(x => x)
    // std divides by n-1: the squared deviations of 1 to 4 sum to 5, over 3.
    assertEquals(4L, s.count); near(2.5, s.mean); near(math.sqrt(5.0 / 3), s.std); near(1, s.min); near(4, s.max)
    assertEquals(Vec(2, 3), List(Vec(1, 2), Vec(3, 4)).statBy(v => v).mean)
    val h = new HistBuilder[String]
    h += "a"; h ++= List("a", "b")
    val hist = h.toHist
    assertEquals((2, 1, 3), (hist("a"), hist("b"), hist.total))
  }

  @Test def randomness(): Unit = {
    val r = Rand(1)
    assertTrue((1 to 100).map(_ => r.uniform(3, 5)).forall(v => 3 <= v && v <= 5))
    near(0, (1 to 10000).map(_ => r.normal()).sum / 10000, 0.05)
    // The same seed and coordinates give the same noise, while a different seed changes it.
    assertEquals(Rand(7).noise(0.3, 0.4), Rand(7).noise(0.3, 0.4), 0)
    assertNotEquals(Rand(7).noise(0.3, 0.4), Rand(8).noise(0.3, 0.4), 0)
    val path = (0 to 200).map(i => r.noise(i * 0.01, 0.5, 0.25))
    assertTrue(path.zip(path.tail).forall { case (a, b) => math.abs(a - b) < 0.05 })
    assertTrue(path.forall(v => math.abs(v) <= 1.5))
    // iterate visits every index below n once, for each n from 1 to 300.
    for (n <- 1 to 300) assertEquals((0 until n).toList, Rand(n).iterate(0 until n).toList.sorted)
    assertEquals((1 to 50).toList, r.shuffle(1 to 50).toList.sorted)
    val lsfr = LSFR(15)
    // Fifteen draws produce each of 1 to 15 once.
    assertEquals((1 to 15).toList, List.fill(15)(lsfr.next()).sorted)
    val (m1, m1again, m2) = (Marsaglia32(1), Marsaglia32(1), Marsaglia32(2))
    val run = List.fill(5)(m1.next)
    assertEquals(run, List.fill(5)(m1again.next))
    assertEquals(5, run.distinct.size)
    assertNotEquals(run, List.fill(5)(m2.next))
    val (a, b) = (Rand48(5), Rand48(5))
    assertEquals(List.fill(3)(a.next), List.fill(3)(b.next))
  }

  @Test def ratios(): Unit = {
    assertEquals(Ratio(3, 4), Ratio(0.75))
    assertEquals(Ratio(3, 4), 3 over 4)
    // #/ reduces 6/8 to 3/4, while over keeps 6 and 8, yet 3 over 4 equals Ratio(3, 4).
    assertEquals((3L, 4L), { val r = 6 #/ 8; (r.n, r.d) })
    assertEquals((6L, 8L), { val r = 6 over 8; (r.n, r.d) })
    assertEquals(Ratio(1, 2), 50.percent)
    assertEquals(Ratio(5, 6), Ratio(1, 2) + Ratio(1, 3))
    assertTrue(Ratio(1, 3) < Ratio(1, 2))
    near(0.25, Ratio(1, 4).toDouble)
  }

  @Test def unsignedTypes(): Unit = {
    val u8 = U8(0xAB)
    // 0xAB splits into nibbles A and B; as signed it is 171 - 256 = -85.
    assertEquals((0xA, 0xB), (u8.hi.toInt, u8.lo.toInt))
    assertEquals("0xab", u8.hex)
    assertEquals(-85L, u8.signed)
    // Arithmetic wraps at the type width: 200 + 100 = 300 - 256 = 44, and for U4 9 + 9 = 18 - 16 =
    // 2.
    assertEquals(44, (U8(200) + U8(100)).toInt)
    assertEquals(2, (U4(9) + U4(9)).toInt)
    assertEquals(0xAB, U8(U4(0xA), U4(0xB)).toInt)
    assertEquals(0xFFFF, U16(-1).toInt)
    assertEquals((0x12, 0x34), { val u = U16(0x1234); (u.hi.toInt, u.lo.toInt) })
    // 0xFFFFFFFF + 2 wraps to 1, shown as eight hex digits.
    assertEquals("0x00000001", (U32(0xFFFFFFFFL) + U32(2L)).hex)
    // Bytes are read big-endian, most significant first.
    assertEquals(0xDEADBEEFL, U32.fromByteArray(Array(0xDE, 0xAD, 0xBE, 0xEF).map(_.toByte)).toLong)
    assertEquals(0xFFFL, U12(-1).toLong)
    assertEquals(-1L, U64(-1L).signed)
    assertEquals(0xFFFFFFFFL, U64(-1L).hi.toLong)
    assertEquals(0xFFL, U8(0).mask)
  }

  @Test def numberHelpers(): Unit = {
    assertEquals(List(2, 2, 3), 12.factors)
    assertTrue(13.isPrime); assertFalse(12.isPrime); assertFalse(1.isPrime); assertFalse(0.isPrime)
    // divFloor rounds toward negative infinity: -7/2 = -3.5 gives -4, and divCeil gives -3.
    assertEquals(List(-4L, -3L, 3L, 4L), List((-7) divFloor 2, (-7) divCeil 2, 7 divFloor 2, 7 divCeil 2))
    assertEquals(6, 12 gcd 18)
    assertEquals("ff", 255.base(16))
    assertEquals("1010", 10.base("01"))
    assertEquals("00ff", 255.base(16, 4))
    // The width pads short results but never cuts long ones, so 300 still shows three hex digits.
    assertEquals("12c", 300.base(16, 2))
    assertEquals(120, 5.factorial)
    assertEquals(10, 5 choose 2)
    near(0.8427, 1.0.erf, 1e-3)
    near(0.5, 0.5.erf.ierf, 1e-3)
    near(math.Pi, 180.deg)
    // todB uses 10·log10, so 100 becomes 20.
    near(20, 100.0.todB)
    assertEquals("three", 3.toWord)
    assertEquals(16, 4.iterate(1)(_ * 2))
    // scan keeps the start value, so 3 steps give 4 values.
    assertEquals(List(1, 2, 4, 8), 3.scan(1)(_ * 2))
    var n = 0
    3 times { n += 1 }
    assertEquals(3, n)
    assertEquals(6, Vec(1, 2, 3) * Vec(1, 1, 1), 0)
    assertEquals(Vec(0, 0, 1), Vec.x x Vec.y)
    near(5, Vec(3, 4).norm)
    assertEquals(Vec(0, 2), Vec(0, 5).mag(2))
    near(-90, Vec(0, -1).heading.deg)
    // heading returns -90° for straight down, and norm moves it into 0 to 360, giving 270.
    near(270, Vec(0, -1).heading.norm.deg)
    near(-1, Complex(0, math.Pi).exp.r)
    near(0, Complex(0, math.Pi).exp.i, 1e-12)
    assertEquals(Complex(0, 2), 2.i)
  }

  @Test def matrices(): Unit = {
    val m = Matrix(1, 2, 3, 4)
    near(-2, m.det)
    // Multiplying by the inverse gives the exact identity matrix.
    assertEquals(Matrix.I2, m * m.inv)
    val (e1, e2) = Matrix(2, 1, 1, 2).eigen
    // For [[2,1],[1,2]] the eigenvalues are 3 and 1, with vectors along (1,1) and (-1,1), scaled
    // to the lengths shown.
    assertEquals((3.0, Vec(2, 2)), (e1.value, e1.vec))
    assertEquals((1.0, Vec(-2, 2)), (e2.value, e2.vec))
    val m3 = Matrix(2, 0, 0, 0, 3, 0, 0, 0, 4)
    near(24, m3.det)
    assertEquals(Matrix.I3, m3 * m3.inv)
    assertEquals(Vec(2, 3, 4), m3 * Vec(1, 1, 1))
    val rot = Matrix(0, 1, -1, 0).exp
    // The exponential of this antisymmetric matrix is a rotation by 1 radian; indices start at 1,
    // so (1,2) is the top-right sin(1).
    near(math.cos(1), rot(1, 1)); near(math.sin(1), rot(1, 2))
  }

  @Test def colors(): Unit = {
    assertEquals(Color(0xFFFF0000), Color.HCL.hsl(0.deg, 1, 0.5).rgb)
    for (c <- List(Color.Red, Color.Blue, Color.Magenta, Color.Grey)) {
      val back = c.hcl.rgb
      // HCL round trips may drift by at most one per channel.
      assertTrue(s"$c $back", (back.r - c.r).abs <= 1 && (back.g - c.g).abs <= 1 && (back.b - c.b).abs <= 1)
    }
    near(300, Color.Magenta.hcl.H.norm.deg, 1e-9)
    // mix averages channels with rounding down (255/2 = 127), while lerp at 0.5 gives 128.
    assertEquals(Color.rgb(127, 0, 127), Color.mix(List(Color(0xFFFF0000), Color(0xFF0000FF))))
    assertEquals(Color.rgb(0, 255, 255), Color(0xFFFF0000).invert)
    assertEquals(Color.rgb(128, 0, 128), Color(0xFFFF0000).lerp(Color(0xFF0000FF), 0.5))
    assertEquals(127, Color.Red.opacity(0.5).a)
    // cssName returns the nearest named colour, so 0xFE0101 counts as red.
    assertEquals("red", Color(0xFFFE0101).cssName)
    assertEquals("\u001b[31mx\u001b[0m", Color(0xFFFF0000).ansi("x"))
  }

  @Test def schedulingAndFutures(): Unit = {
    implicit val sc: java.util.concurrent.ScheduledThreadPoolExecutor = Implicit.sc
    import Implicit.ec
    val t0 = System.nanoTime
    assertEquals(scala.util.Success(42), Repeater.delay(Time(0.05))(42).block(Time(2)))
    // At least 50 ms must pass before the delayed value arrives.
    assertTrue(System.nanoTime - t0 >= 50e6)
    assertEquals(scala.util.Success(7), Time(0.01).delay(7).blockWithoutWarning(Time(2)))
    val seen = new java.util.concurrent.ConcurrentLinkedQueue[Int]
    List(1, 2, 3).foreachBy(Time(0.01))(i => seen.add(i)).block(Time(2))
    assertEquals(List(1, 2, 3), seen.toArray.toList)
    val count = new java.util.concurrent.atomic.AtomicInteger
    // Runs every 10 ms and stops after 100 ms; the count must not change during the second 100 ms
    // sleep, and 5 to 15 runs are allowed for timing jitter.
    Repeater.repeat(Time(0.01), Some(Time(0.1)))(count.incrementAndGet())
    Thread.sleep(300)
    val stopped = count.get
    Thread.sleep(100)
    assertEquals(stopped, count.get)
    assertTrue(s"$stopped runs", stopped >= 5 && stopped <= 15)
    // A future that throws gives a failed Try rather than an exception from block.
    assertTrue(Future(throw new RuntimeException("x")).block(Time(1)).isFailure)
  }

  @Test def gridsAndModels(): Unit = {
    // Two rows of three stored row by row with zero-based indices, so (1, 2) is the last value, 6.
    val g = new GridArray(2, 3, Array(1, 2, 3, 4, 5, 6))
    assertEquals(6, g(1, 2))
    assertEquals(List(4, 5, 6), g.row(1).toList)
    assertEquals((1 to 6).toList, g.toList)
    // 1 + 2·2 + 3·2² = 17.
    near(17, Polynomial(1, 2, 3)(2))
    assertEquals("1.0 - 2.0 x", Polynomial(1, -2).toString)
    near(3, Exponential(1, 2, 0.5, 4)(4))
    // The step reaches 2·(1 - e^-1) at time 1.
    near(2 * (1 - math.exp(-1)), FirstOrderStep(2, 1)(1))
    near(1, Logistic(2, 1, 3, 1, 0, 1)(1))
  }
}
