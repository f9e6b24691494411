/*
 * Turns an optional A => A into a function; None acts as identity.
 */
package cc.drx

class DrxOptionApplyIf[A](val t: Option[A => A]) extends (A => A) {
    def apply(x: A): A = if (t.isDefined) t.get(x) else x
}
