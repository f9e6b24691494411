package cc.drx

/** A singleton that stands for a whole number. */
trait IntegerType { def toInt: Int }

/** The index of a pair's first element. */
trait Tuple2Index1 extends IntegerType

/** The index of a pair's second element. */
trait Tuple2Index2 extends IntegerType
