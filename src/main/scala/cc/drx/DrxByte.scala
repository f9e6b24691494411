/*
 * Wraps a Byte to give its unsigned value, a one-element byte array and an ASCII display name.
 */
package cc.drx

final class DrxByte(val v:Byte) extends AnyVal {

  /** Signed to Unsigned
   * Max = 2^8-1
   */
  def unsigned:Short = (v & 0xff).toShort
  def toByteArray:Array[Byte] = Array(v)

  /** ASCII */
  def asciiName = DrxByte.asciiName(v)

}
object DrxByte {
  private lazy val noCharAscii = "NUL SOH STX ETX EOT ENQ ACK BEL BS TAB LF VT FF CR SO SI DLE DC1 DC2 DC3 DC4 NAK SYN ETB CAN EM SUB ESC FS GS RS US".split(" ")
  def asciiName(v:Byte) = {
    // 127 and codes 0 to 31 get control names; other bytes, negatives included, become the char of
    // their unsigned value.
    if(v == 127) "DEL"
    else if(v >= 0 && v < 32) noCharAscii(v)
    else v.unsigned.toChar.toString
  }
}
