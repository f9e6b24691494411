/*
 * Gathers lazily built shared thread pools, a two-thread scheduler, a random source and log
 * levels; importing it also brings the global execution context in implicitly.
 */
package cc.drx

object Implicit {
  
  implicit lazy val ec = scala.concurrent.ExecutionContext.Implicits.global
  
  lazy val sc = new java.util.concurrent.ScheduledThreadPoolExecutor(2)
  
  /**
   * Each call makes a new fixed pool, so the lazy vals below build each one once.
   */
  private def ecFixed(n:Int) = {
    val es = java.util.concurrent.Executors.newFixedThreadPool(n)
    ExecutionContext.fromExecutorService(es)
  }
  /**
   * Alias that shares ec16's pool rather than creating another.
   */
  lazy val ecFixed16 = ec16
  lazy val ec8 = ecFixed(8)
  lazy val ec16 = ecFixed(16)
  lazy val ec32 = ecFixed(32)
  
  lazy val rand = Rand.defaultDrxRand
  
  lazy val log = LogLevel.defaultDrxLogLevel
  lazy val logDebug = LogLevel.Debug
  lazy val logInfo = LogLevel.Info
  lazy val logNone = LogLevel.None
  lazy val logProgress = LogLevel.Progress
  
  
  object as extends scala.collection.convert.AsJavaExtensions with scala.collection.convert.AsScalaExtensions
}
