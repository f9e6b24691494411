/*
 * Adds an asScala extension to Java iterables, iterators, lists, sets and maps, each delegating to
 * the standard CollectionConverters wrappers.
 */
package cc.drx.predef

import scala.jdk.javaapi.CollectionConverters

trait AsScalaCollection {
  // Java Interoperability
  implicit class DrxJavaIterable[A](xs: java.lang.Iterable[A]) {
    def asScala: Iterable[A] = CollectionConverters.asScala(xs)
  }

  implicit class DrxJavaIterator[A](xs: java.util.Iterator[A]) {
    def asScala: Iterator[A] = CollectionConverters.asScala(xs)
  }

  implicit class DrxJavaList[A](xs: java.util.List[A]) {
    /**
     * Lists, sets and maps come back as mutable Scala views, so edits made through them reach the
     * Java collection.
     */
    def asScala: collection.mutable.Buffer[A] = CollectionConverters.asScala(xs)
  }

  implicit class DrxJavaSet[A](xs: java.util.Set[A]) {
    def asScala: collection.mutable.Set[A] = CollectionConverters.asScala(xs)
  }

  implicit class DrxJavaMap[A, B](xs: java.util.Map[A, B]) {
    def asScala: collection.mutable.Map[A, B] = CollectionConverters.asScala(xs)
  }
}
