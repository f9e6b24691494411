/*
 * Converts a Float to and from its 32-bit IEEE pattern, as an Int or as four big-endian bytes.
 */
package cc.drx

final class DrxFloat(val v:Float) extends AnyVal {
  def toBits = java.lang.Float.floatToIntBits(v)
  def toByteArray = toBits.toByteArray  
}
object DrxFloat {
  def fromBits(i:Int):Float = java.lang.Float.intBitsToFloat(i)
  def fromByteArray(bytes: Array[Byte], offset:Int = 0):Float =
    fromBits(DrxInt.fromByteArray(bytes, offset))
}
