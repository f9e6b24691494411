/*
 * Wraps java.net.URL to build addresses, either by appending path segments or by adding encoded
 * query parameters, and fetches their bodies on an ExecutionContext. The string is split lazily at
 * its first '?', which lets / insert segments before the query while ++ adds parameters after it.
 * get, getBasicAuth and hrefs all go through fetch, which reads the whole response and decodes it
 * as UTF-8.
 */
package cc.drx

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

class URL(val url: java.net.URL) {
  def toJava: java.net.URL = url
  private lazy val (base, query) = url.toString.span(_ != '?')

  /** A path segment appended; any query string stays at the end. */
  def /(segment: String): URL = URL(base.stripSuffix("/") + "/" + segment + query)
  /** Query parameters appended. */
  def ++(params: Iterable[(String, Any)]): URL = {
    val encoded = params.map { case (k, v) => URLEncoder.encode(k, UTF_8) + "=" + URLEncoder.encode(v.toString, UTF_8) }
    // Starts the query with '?', or joins an existing one with '&'.
    URL(url.toString + (if (query.isEmpty) "?" else "&") + encoded.mkString("&"))
  }

  /** The body fetched with GET. */
  def get(implicit ec: ExecutionContext): Future[String] = fetch(None)
  def getBasicAuth(user: String, pass: String)(implicit ec: ExecutionContext): Future[String] =
    // Sends user:pass, UTF-8 encoded and then Base64 encoded, in an Authorization header.
    fetch(Some("Basic " + java.util.Base64.getEncoder.encodeToString(s"$user:$pass".getBytes(UTF_8))))
  /** The href values of the page, as in a folder listing. */
  def hrefs(implicit ec: ExecutionContext): Future[List[String]] =
    get.map(page => URL.HrefPat.findAllMatchIn(page).map(_.group(1)).toList)

  private def fetch(auth: Option[String])(implicit ec: ExecutionContext): Future[String] = Future {
    val c = url.openConnection()
    auth.foreach(c.setRequestProperty("Authorization", _))
    new String(Input(c.getInputStream).toByteArray, UTF_8)
  }

  override def toString: String = url.toString
}

object URL {
  /**
   * Case-insensitive and accepts either quote; group 1 is the value between the quotes.
   */
  private val HrefPat = """(?i)href\s*=\s*["']([^"']*)["']""".r
  def apply(s: String): URL = new URL(new java.net.URL(s))

  class URLStringContext(val sc: StringContext) { def url(args: Any*): URL = URL(sc.s(args: _*)) }
}
