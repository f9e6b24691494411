package cc.drx

/** A class path, as an ordered list of jars and folders. */
class Classpath(val cp: List[File]) {
  def files: List[File] = cp
  def ++(that: Classpath): Classpath = new Classpath(cp ++ that.cp)
  /** One entry per line. */
  def nice(): String = cp.mkString("\n")
  override def toString(): String = cp.mkString(java.io.File.pathSeparator)
}

object Classpath {
  def apply(): Classpath = new Classpath(Nil)
  def apply(files: Iterable[File]): Classpath = new Classpath(files.toList)
  def apply(paths: List[String]): Classpath = new Classpath(paths.map(File(_)))
  /** This JVM's java.class.path. */
  def system: Classpath = Classpath(System.getProperty("java.class.path").split(java.io.File.pathSeparator).toList.filter(_.nonEmpty))
  /** The context loader's URLs where it is a URLClassLoader, else the system class path. */
  def local(): Classpath = Thread.currentThread.getContextClassLoader match {
    case loader: java.net.URLClassLoader => Classpath(loader.getURLs.toList.map(u => File(new java.io.File(u.toURI))))
    case _                               => system
  }
}
