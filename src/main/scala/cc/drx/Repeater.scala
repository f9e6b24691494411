package cc.drx

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import scala.concurrent._

class Repeater[A](sf: ScheduledFuture[A], timeout:Option[Time] = None, ex: ScheduledThreadPoolExecutor) {
  def stop(): Unit = sf.cancel(true)
  // The tEnd countdown starts when the Repeater is built; cancel(true) also interrupts a run in
  // progress.
  timeout.foreach(_.delay(stop)(ex))
}

object Repeater {
  private def mkPromise[A](f: Promise[A] => Any): Future[A] = {
    val p = Promise[A]()
    f(p)
    p.future
  }

  /** A future that completes after a designated time
	  */
  def delay[A](t: Time)(f: => A)(implicit ex: ScheduledThreadPoolExecutor): Future[A] =
    mkPromise[A] { p =>
    // Try turns an exception from f into a failed future instead of losing it on the executor
    // thread.
    ex.schedule(Java.Runnable{p.complete(Try(f))}, t.ns.toLong, TimeUnit.NANOSECONDS)
  }

  /** Runs f at a fixed rate of one start every dt, stopped after tEnd if given.
    */
  def repeat(dt: Time, tEnd: Option[Time] = None)(f: => Unit)(implicit ex: ScheduledThreadPoolExecutor) : Repeater[_] =
    // The first run starts at once, a non-positive period is rejected, and an exception in f stops
    // all later runs.
    new Repeater(ex.scheduleAtFixedRate(Java.Runnable(f), 0, dt.ns.toLong, TimeUnit.NANOSECONDS), tEnd, ex)

  /** Runs f repeatedly with a fixed delay of dt between runs, stopped after tEnd if given.
    */
  def repeatSpaced(dt: Time, tEnd: Option[Time] = None)(f: => Unit)(implicit ex: ScheduledThreadPoolExecutor) : Repeater[_] =
    new Repeater(ex.scheduleWithFixedDelay(Java.Runnable(f),0, dt.ns.toLong, TimeUnit.NANOSECONDS), tEnd, ex)

}
