/*
 * Declares an empty trait, which the U8 to U64 companion objects don't extend.
 */
package cc.drx

trait UnsignedObject
