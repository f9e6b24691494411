/*
 * Reads a Future's result without waiting, or blocks up to a time limit and returns its Try; also
 * supplies an already-completed Future of Unit.
 */
package cc.drx

import scala.concurrent.{Await, Future}
import scala.util.Try

/** Enrichments for Future.
 */
class DrxFuture[A](val future: Future[A]) extends AnyVal {
  def successValue: Option[A] = future.value flatMap (_.toOption)
  def successOption: Option[A] = future.value flatMap (_.toOption)
  def block(maxWaitTime: Time): Try[A] = {
    Console.err.println(s"Warning: Blocking on Future for $maxWaitTime")
    blockWithoutWarning(maxWaitTime)
  }
  def blockWithoutWarning(maxWaitTime: Time): Try[A] = {
    Await.ready(future, maxWaitTime)
    // Await.ready has finished or thrown TimeoutException, so value is Some here.
    future.value.get
  }
}

object DrxFuture {
  def unit: Future[Unit] = Future.successful {}
}
