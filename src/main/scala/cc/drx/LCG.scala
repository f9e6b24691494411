/*
 * Marker trait with no members, which Rand48 extends.
 */
package cc.drx

trait LCG
