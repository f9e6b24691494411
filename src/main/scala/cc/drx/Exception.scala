/*
 * Exceptions for a missing key and for a wrong argument count.
 */
package cc.drx

object Exception {
  case class NoSuchKey(key: String) extends java.lang.Exception(s"no such key: $key")
  object ArgumentSize extends java.lang.Exception("wrong number of arguments")
}
