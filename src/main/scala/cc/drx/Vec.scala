package cc.drx

/** A point or direction in 3-space; z is 0 for 2D use. */
case class Vec(x: Double, y: Double, z: Double = 0.0) extends Vertex {
  def last: Vec = this

  def +(v: Vec): Vec = Vec(x + v.x, y + v.y, z + v.z)
  def -(v: Vec): Vec = Vec(x - v.x, y - v.y, z - v.z)
  def *(k: Double): Vec = Vec(x * k, y * k, z * k)
  def /(k: Double): Vec = Vec(x / k, y / k, z / k)
  def unary_- : Vec = Vec(-x, -y, -z)
  /** Dot product. */
  def *(v: Vec): Double = x * v.x + y * v.y + z * v.z
  /** Cross product. */
  def x(v: Vec): Vec = Vec(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)

  /** Length in 3-space. */
  def norm: Double = math.sqrt(this * this)
  /** Polar radius in the xy plane. */
  def range: Double = math.hypot(x, y)
  /** Polar angle in the xy plane. */
  def heading: Angle = Angle(math.atan2(y, x))
  /** The same direction with length len; a zero vector stays zero. */
  def mag(len: Double): Vec = { val n = norm; if (n == 0) this else this * (len / n) }
  def sq: Vec = Vec(x * x, y * y, z * z)
  def tz(dz: Double): Vec = Vec(x, y, z + dz)
  def swap: Vec = Vec(y, x, z)
  def lerp(that: Vec, amt: Double): Vec = this + (that - this) * amt
  def lineTo(b: Vec): Line = Line(this, b)
  /** The box from here spanning size. */
  def ~>(size: Vec): Bound[Vec] = Bound(this, this + size)
}

object Vec {
  val zero = Vec(0, 0)
  val x = Vec(1, 0)
  val y = Vec(0, 1)
  val z = Vec(0, 0, 1)
  def polar(r: Double, a: Angle): Vec = Vec(r * math.cos(a.rad), r * math.sin(a.rad))
}

case class Complex(r: Double, i: Double) {
  def +(that: Complex): Complex = Complex(r + that.r, i + that.i)
  def -(that: Complex): Complex = Complex(r - that.r, i - that.i)
  def *(that: Complex): Complex = Complex(r * that.r - i * that.i, r * that.i + i * that.r)
  def *(k: Double): Complex = Complex(r * k, i * k)
  def /(k: Double): Complex = Complex(r / k, i / k)
  def normSq: Double = r * r + i * i
  def abs: Double = math.sqrt(normSq)
  def phase: Double = math.atan2(i, r)
  /** e to this power. */
  def exp: Complex = { val m = math.exp(r); Complex(m * math.cos(i), m * math.sin(i)) }
}
