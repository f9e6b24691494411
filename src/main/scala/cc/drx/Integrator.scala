package cc.drx

object Integrator {
  case class State(t: Time, xs: Map[Symbol, Double]) {
    def dottedOp(f: (Double, Double) => Double)(s: State) =
      // Keys come from this state, so keys only in `s` are dropped, and a key missing from `s`
      // throws. The time is kept from this state.
      copy(xs = xs map { case (k, v) => k -> f(v, s.xs(k))})

    def scalarOp(f: Double => Double) =
      // `toMap` forces the `mapValues` view, so `f` runs once now rather than on every read.
      new State(t, xs.mapValues(f).toMap)

    def +(s: State) = dottedOp(_ + _)(s)
    def *(s: State) = dottedOp(_ * _)(s)
    def /(s: State) = dottedOp(_ / _)(s)
    def -(s: State) = dottedOp(_ - _)(s)

    def +(a: Double) = scalarOp(_ + a)
    def *(a: Double) = scalarOp(_ * a)
    def /(a: Double) = scalarOp(_ / a)
    def -(a: Double) = scalarOp(_ - a)

    /** Euclidean norm. */
    def norm = ((this * this).xs.values foldLeft 0d)(_ + _) sqrt

    def apply(k: Symbol) = xs(k)
    def apply(t: Time): State = copy(t = t)
    /**
     * Only time advances; the values stay as they are.
     */
    def step(h: Time) = copy(t = t + h)

    /**
     * Keys not already present are ignored, so this never adds variables to the state.
     */
    def apply(kvs: (Symbol, Double)*): State =
      copy(xs = updateIfContains(xs, kvs: _*))

    private def updateIfContains(m: Map[Symbol, Double], kvs: (Symbol, Double)*) =
      kvs.foldLeft(m) {
        case (acc, (k, v)) => if (acc contains k) acc updated (k, v) else acc
      }

    private def kson = xs.map { case (k, v) => k.name +":"+ v }.mkString(" ")
    override def toString = s"State(${t.format} ${kson})"    
  }

  object State {
    def apply(kvs: (Symbol, Double)*): State =
      new State(0.s, kvs.toMap)

    def apply(t: Time, kvs: (Symbol, Double)*): State =
      new State(t, kvs.toMap)
  }

  trait Explicit {
    def c: Vector[Double]
    def a: Vector[Vector[Double]]
    def b: Vector[Double]
    def bp: Vector[Double]
    lazy val be = b.zipTo(bp)(_ - _)

    def apply(f: State => State, h: Time)(x0: State) = {
      val k0 = f(x0)

      // Each stage appends one derivative, so row i of `a` weights the i+1 stages so far. `k` ends
      // with `c.length + 1` entries, matching the lengths of `b` and `bp`.
      val k = ((Vector(k0) /: (c zip a)) { case (ks, (c, a)) =>
        val yoffset = (ks.zipTo(a)(_ * _).reduce(_ + _)) * h.s
        val ki = f(x0.step(h*c) + yoffset)
        ks :+ ki
      })

      // error estimate
      val e = (k.zipTo(be)(_.norm * _).reduce(_ + _)).abs
      // next state
      val x = x0.step(h) + (k.zipTo(b)(_ * _).reduce(_ + _)) * h.s

      (x, e)
    }
  }

  /** Dormand-Prince 4(5) */
  object rk45 extends Explicit {
    val c = Vector(0.2, 0.3, 0.8, 8d/9, 1, 1)
    val a = Vector(
      Vector(0.2),
      Vector(0.075, 0.225),
      Vector(0.977777777777777777778, -3.733333333333333333333, 3.555555555555555555556),
      Vector(2.952598689224203528229, -11.595793324188385258829, 9.822892851699436103538, -0.290809327846364908335),
      Vector(2.846275252525252525253, -10.757575757575757575758, 8.906422717743472874080, 0.278409090909090909092, -0.273531303602058313322),
      Vector(9.114583333333333333333e-2, 0, 0.449236298292902071826, 0.651041666666666666667, -0.322376179245283018868, 0.130952380952380952381))
    /**
     * The first six weights equal the last row of `a`, and the seventh stage gets weight 0.
     */
    val b  = Vector(9.114583333333333333333e-2, 0, 0.449236298292902071826, 0.651041666666666666667, -0.322376179245283018868, 0.130952380952380952381, 0)
    val bp = Vector(8.991319444444444444444e-2, 0, 0.453489068583408170621, 0.614062500000000000000, -0.271512382075471698113, 8.904761904761904761905e-2, 2.5e-2)
  }

  /** Fehlberg */
  object fehlberg extends Explicit {
    val c = Vector(0.25, 0.375, 12d/13, 1, 0.5)
    val a = Vector(
      Vector(0.25),
      Vector(0.09375, 0.28125),
      Vector(0.879380974055530279016, -3.277196176604460815595, 3.320892125625853510167),
      Vector(2.032407407407407407407, -8, 7.173489278752436647172, -0.205896686159844054581),
      Vector(-0.296296296296296296296, 2, -1.381676413255360623782, 0.452972709551656920074, -0.275))
    val b  = Vector(0.118518518518518518519, 0, 0.518986354775828460039, 0.506131490342016715892, -0.18, 0.036363636363636363636)
    val bp = Vector(0.115740740740740740741, 0, 0.548927875243664717349, 0.535331384015594541630, -0.2, 0)
  }

  /** RK4 (embedded): its third-order twin takes a last stage at the new state, as rk45 does */
  object rk4e extends Explicit {
    val c = Vector(0.5, 0.5, 1, 1)
    val a = Vector(
      Vector(0.5),
      Vector(0.0, 0.5),
      Vector(0.0, 0.0, 1.0),
      Vector(0.16666666666666667, 0.3333333333333333, 0.3333333333333333, 0.16666666666666667))
    val b  = Vector(0.16666666666666667, 0.3333333333333333, 0.3333333333333333, 0.16666666666666667, 0)
    val bp = Vector(0.16666666666666667, 0.3333333333333333, 0.3333333333333333, 0, 0.16666666666666667)
  }

  /**
   * Single 4th-order Runge-Kutta step.
   */
  def rk4(f: State => State, h: Time)(x0: State) = {
    val h2 = h/2
    val x2 = x0.step(h2)
    val x1 = x0.step(h)

    val k1 = f(x0)
    val k2 = f(x2 + k1 * h2.s)
    val k3 = f(x2 + k2 * h2.s)
    val k4 = f(x1 + k3 * h.s)

    // The weights 1, 2, 2, 1 over 6 apply to the values, and the time comes from `x1`, so the
    // result is at `x0.t + h`.
    x1 + (k1 + k2*2 + k3*2 + k4) * h.s / 6
  }

  /**
   * Perform a fixed number of RK4 steps over the given interval.
   */
  def fixed(f: State => State, t: Time, N: Int)(x0: State): State = {
    val h = t / N

    /** Recursive tail call */
    def rkSteps(i: Int = 0)(state: State): State =
      // If `N` is 0 or less, no step runs and `x0` is returned.
      if (i < N) rkSteps(i + 1)(rk4(f, h)(state))
      else state

    rkSteps()(x0)
  }

  /**
   * Perform a fixed number of steps of the given explicit method over the given interval.
   */
  def fixed(f: State => State, t: Time, N: Int, method: Explicit)(x0: State): State = {
    val h = t / N

    /** Recursive tail call */
    def rkSteps(i: Int = 0)(state: State): State =
      if (i < N) rkSteps(i + 1)(method(f, h)(state)._1)
      else state

    rkSteps()(x0)
  }

  /**
   * Perform adaptive steps over the given interval.
   *
   * The given interval simultaneously defines the maximum integration time,
   * `t`, and the initial step size, `t/N`.
   */
  def adaptive(f: State => State, t: Time, N: Int, method: Explicit = rk45)(x0: State): State = {
    val tol = 1e-5
    val h = t / N
    val kp = 10.0 // prevent large step size changes
    // The step size is limited to between 1/10 and 10 times `t/N`.
    val hbound = Bound(h/kp, h*kp)
    // This caps the iteration count, and rejected steps count too.
    val maxN = (N * kp).toInt
    val tend = x0.t + t

    /** Recursive tail call */
    def rkSteps(x0: State, h: Time, i: Int): State = {
      val (xn, e) = method(f, h)(x0) // trial integration step

      // step `forward` only if the error is within tolerance
      // otherwise, repeat using a smaller step size
      val x = if (e < tol) xn else x0

      if (i <= maxN && x.t < tend) {
        if (x.t + h > tend) {
          // The step is cut short so the last one lands exactly on `tend`.
          val h = tend - x.t
          rkSteps(x, h, i + 1)
        }
        else if (h < hbound.min) {
          // terminate if the step size is too small
          x
        }
        else {
          // compute step size adjustment factor
          val delta = 0.84 * ((tol / e) ** (1d/5)).sat(0.1, 4.0)
          // `hn` has no lower clamp, so a step below `hbound.min` ends the run on the next call,
          // possibly before `tend`.
          val hn = (h * delta)
          // the next step is capped so that it does not pass `tend`
          val hmax = if (tend - x.t < hbound.max) tend - x.t else hbound.max

          // perform the next step with updated step size
          rkSteps(x, if (hn > hmax) hmax else hn, i + 1)
        }
      }
      else {
        // return the last state vector for which the error was within tolerance
        x
      }
    }

    rkSteps(x0, h, 0)
  }
}
