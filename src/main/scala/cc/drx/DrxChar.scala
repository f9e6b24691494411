/*
 * Wraps a Char in a value class that adds no methods.
 */
package cc.drx

final class DrxChar(val v:Char) extends AnyVal {
}
