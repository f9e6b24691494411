/*
 * Models artifact coordinates as a chain, Org / project / tag / file name, which yields Project,
 * Release and Artifact values. Each Style maps those values to nested file paths (Maven, Ivy,
 * IvyCache, SbtPlugin layouts) and parses paths back. A Source lists the children of a coordinate
 * by asking the style for its path. It then turns each listed name back into a coordinate through
 * the same "/" operators. A Repo binds one Source to one Style, and the list calls on Org, Project
 * and Release try an implicit sequence of repos in order, keeping the first non-empty answer.
 */
package cc.drx

import cc.drx.Sync._

object Repo {
  import cc.drx.Style._
  import Implicit.ec

  /**
   * Strips one trailing "/" and one leading ":", so ":1.0/" becomes "1.0". Names from directory
   * listings and hrefs are normalised this way before they become tags or project names.
   */
  private def clean(n:String):String = {
    val a = if (n.endsWith("/")) n.dropRight(1) else n
    val b = if (a.startsWith(":")) a.drop(1) else a
    b
  }

  /**
   * Waits up to 60 seconds for the page's links and drops blacklisted names. A timeout or failed
   * fetch gives Nil rather than an error.
   */
  private def hrefs(url:URL, depth:Int = 0):List[String] =
    url.hrefs.map(_.filterNot(name => blackList(name))).block(60.s).getOrElse(Nil)

  /**
   * Depth 0 returns every direct child, directories included. A larger depth walks the tree and
   * keeps only regular files. Only bare names are returned, not relative paths.
   */
  private def files(file:File, depth:Int = 0):List[String] = {
    val names = if (depth == 0) file.list else file.walk(depth).filter(_.isFile)
    names.toList.map(_.name).filterNot(name => blackList(name))
  }

  /**
   * The first group cannot contain "_", so the split happens at the first underscore: "foo_2.11"
   * gives ("foo", "2.11").
   */
  private val ProjectAltPat = """([^_]+)_(.+)""".r

  /**
   * Case-insensitive prefixes of names that are never treated as coordinates: dot files, "#"
   * files, maven-metadata files and readmes.
   */
  private val blackStarts = ". # maven-metadata readme".split(" ")
  private def blackList(name:String) = blackStarts.exists(start => name.toLowerCase.startsWith(start))

  case class Artifact(release:Release, ext:String, alt:Option[String] = None) {
    def *(newAlt:String)                = copy(alt = Some(newAlt))
    def alt(newAlt:String)              = copy(alt = Some(newAlt))
    def path(implicit style:Style)      = style.path(this)
    /**
     * Picks the Ivy subdirectory kind. A javadoc classifier gives "doc" and sources gives "src";
     * otherwise it is the first dot segment of ext, so "jar.sha1" gives "jar".
     */
    def baseKind =
      alt match {
        case Some("javadoc")            => "doc"
        case Some("sources")            => "src"
        case _                          => ext.split('.').head
      }
  }

  case class Release(project:Project, tag:String) {
    private val ArtifactAltPat = """\-([^.]+)\.(.+)""".r
    private val ArtifactPat = """\.(.+)""".r

    /**
     * Splits at the first '-': "1.0-RC1" gives base "1.0" and alt Some("RC1"), while "1.0" gives
     * alt None.
     */
    private def baseAndAlt      = tag.span(_ != '-')
    def base:String             = baseAndAlt._1
    def alt:Option[String]      = baseAndAlt._2.drop(1) match { case "" => None; case a => Some(a) }

    def *(altNew:String)        = Release(project, base + "-" + altNew)

    /**
     * Parses a listed file name back into an Artifact. The longer prefix "name-tag" is tried
     * first. For project foo and tag 1.0, "foo-1.0-sources.jar" leaves "-sources.jar", which gives
     * alt "sources" and ext "jar". "foo.jar" matches only "foo" and gives ext "jar". A leftover
     * that fits neither pattern becomes the alt with an empty ext, and a name with neither prefix
     * becomes the ext unchanged.
     */
    def /(ext:String):Artifact = { // project.tag.ext; ext may be alt'd
      val name = project.name +++ project.alt.map("_" + _)
      val inits = List(name + "-" + tag, name)

      inits.find(init => ext.startsWith(init)) map { init =>
        val rest = ext.drop(init.size)
        rest match {
          case ArtifactAltPat(altName, suffix) =>
                            Artifact(this, suffix, Some(altName))
          case ArtifactPat(suffix)
                          => Artifact(this, suffix, None)
          case _          => Artifact(this, "",     Some(rest))
        }
      } getOrElse Artifact(this, ext, None)
    }

    /**
     * Returns the artifacts from the first repo whose listing for this release is non-empty.
     */
    def list(implicit repos:Iterable[Repo]):List[Artifact] =
      listFirst(repos, _.artifacts(this))

    def path(implicit style:Style)              = style.path(this)

    def nice:String = s"${project.org.name.fit(40, Left)}#  ${project.name.fit(20, Left)}:  $tag"
  }

  object Release {
    def apply(org:String, prj:String, ver:String):Release = Org(org) / prj / ver
    /**
     * Exposes the tag as a Version for pattern matching; null gives None.
     */
    def unapply(x:Release):Option[(Project, Version)]     = if (x eq null) None else Some((x.project, Version(x.tag)))
  }

  case class Project(org:Org, name:String, alt:Option[String] = None) {
    def *(altNew:String)            = Project(org, name, Some(altNew))
    def /(tag:String):Release       = Release(this, clean(tag))
    def list(implicit repos:Iterable[Repo]):List[Release] =
      // Releases are sorted ascending by Version, so latest and stable take the last element.
      listFirst(repos, _.releases(this)).toList.sortBy(r => Version(r.tag))
    def latest(implicit repos:Iterable[Repo]):Option[Release] =
      list.lastOption
    def stable(implicit repos:Iterable[Repo]):Option[Release] =
      // Takes the newest release whose Version reports isFinal, or None if there is none.
      list.filter(r => Version(r.tag).isFinal).lastOption
    def path(implicit style:Style)  = style.path(this)
    def stats(implicit repos:Iterable[Repo]):Map[String, Int] =
      // Only the first repo's source is asked. Source's default returns an empty map, and only
      // SourceGithub overrides it.
      repos.headOption.map(_.source.stats(this)).getOrElse(Map())
  }

  case class Org(domains:List[String]) {
    def name:String                 = domains.mkString(".")
    /**
     * "foo_2.11" becomes Project foo with alt "2.11", which reverses how the styles append "_" +
     * alt.
     */
    def /(prj:String)               = clean(prj) match {
      case ProjectAltPat(p, alt)    => Project(this, p, Some(alt))
      case p                        => Project(this, p, None)
    }
    def list(implicit repos:Iterable[Repo]):List[Project]      = listFirst(repos, _.projects(this).toList)
    def path(implicit style:Style)  = style.path(this)
  }

  object Org  {
    /**
     * Splits on runs of dots or slashes, so "org.scala-lang" and "org/scala-lang" give the same
     * domains.
     */
    def apply(org:String):Org = Org(org.trim.split("[./]+").toList)
  }

  object Style {
    implicit val defaultStyle:Style = Maven
  }
  trait           Style {
    def filename(o:Org):String
    def filename(p:Project):String
    def filename(r:Release):String
    def filename(a:Artifact):String

    /**
     * Reverses path by parsing the parent directory as a release and the file name through
     * Release./. Recursion ends at org, which takes the whole remaining path, every leading
     * directory included, as its domains.
     */
    def artifact(f:java.io.File):Option[Artifact] =
      File(f).parent.flatMap(pf => release(pf.file).map(r => r / File(f).name))

    def release(f:java.io.File):Option[Release] =
      File(f).parent.flatMap(pf => project(pf.file).map(p => p / File(f).name))

    def project(f:java.io.File):Option[Project] =
      File(f).parent.flatMap(pf => org(pf.file).map(o => o / File(f).name))

    def org(f:java.io.File):Option[Org] =
      Some(Org(File(f).unixPath))

    /**
     * The depth each Source lists with: 0 lists direct children, and a larger value walks down and
     * returns files only.
     */
    def artifactDepth:Int
              def releaseDepth:Int = 0
              def projectDepth:Int = 0

    /**
     * Each level's filename is appended under its parent's path, so every layout is nested org /
     * project / release / artifact.
     */
    def path(o:Org):File            = File(filename(o))
    def path(p:Project):File        = path(p.org) / filename(p)
    def path(r:Release):File        = path(r.project) / filename(r)
    def path(a:Artifact):File       = path(a.release) / filename(a)
  }

  object Maven    extends Style {
    def artifactDepth                   = 0
    def filename(o:Org):String          = o.domains.mkString("/")
    def filename(p:Project):String      = p.name +++ p.alt.map("_" + _)
    def filename(r:Release):String      = r.tag
    /**
     * For org "org.scala-lang", project "scala-library", tag "2.11.8" and ext "jar", the path is
     * org/scala-lang/scala-library/2.11.8/scala-library-2.11.8.jar.
     */
    def filename(a:Artifact):String     = filename(a.release.project) + "-" + a.release.tag +++ a.alt.map("-" + _) + "." + a.ext
  }

  object Ivy      extends Style {
    def artifactDepth                   = 1
    def filename(o:Org):String          = o.domains.mkString(".")
    def filename(p:Project):String      = p.name +++ p.alt.map("_" + _)
    def filename(r:Release):String      = r.tag
    /**
     * The Ivy descriptor, parsed from "ivy.xml" with ext "ivy.xml", maps to "ivys/ivy.xml". Other
     * files go under "<kind>s/" without the tag, so sources become "srcs/foo-sources.jar".
     */
    def filename(a:Artifact):String     = a.baseKind match {
                                            case "ivy" => a.baseKind + "s/" + a.ext
                                            case k     => a.baseKind + "s/" + filename(a.release.project) +++ a.alt.map("-" + _) + "." + a.ext
                                          }
    /**
     * Decides how each file is copied into an Ivy tree. Lock files, ivy-*.xml.original and ivydata
     * property files, and any path containing "-SNAPSHOT" are skipped. An ivy-*.xml not already
     * inside an "ivys" directory is copied to the same path with "ivys/" inserted before its name.
     * Every other file is copied unchanged.
     */
    lazy val sync                       = Sync { src =>
      val ivyXml = Glob.ignoreCase("ivy-*.xml")
      val ivyData = Glob.ignoreCase("ivydata-*.properties")
      val ivyOrg = Glob.ignoreCase("ivy-*.xml.original")

      val srcName        = src.name
      def parentFile:File = src.parent.getOrElse(src)

      srcName match {
        case ".sbt.ivy.lock"     => Skip(src, 'SbtLock)
        case _ if ivyOrg matches srcName  => Skip(src, 'IvyOrg)
        case _ if ivyData matches srcName=> Skip(src, 'IvyData)
        case _ if src.path contains "-SNAPSHOT"
                             => Skip(src, 'Snapshot)
        case _ if (ivyXml matches srcName) && (parentFile.name != "ivys")
                             => Copy(File(src.path.replaceAllLiterally(srcName, "ivys/" + srcName)), 'IvyXml)
        case _               => Copy(src, 'Artifact)
      }
    }
  }

  object IvyCache extends Style {
    def artifactDepth                   = 1
    def filename(o:Org):String          = o.domains.mkString(".")
    def filename(p:Project):String      = p.name +++ p.alt.map("_" + _)
    def filename(r:Release):String      = ""
    def filename(a:Artifact):String     = a.baseKind match {
                                            // The descriptor uses the tag in its name: ext
                                            // "ivy.xml" loses its first three characters, so tag
                                            // 1.0 gives "ivy-1.0.xml". Other kinds give, for
                                            // example, "jars/foo-1.0.jar".
                                            case "ivy" => "ivy-" + a.release.tag + a.ext.drop(3)
                                            case k     => a.baseKind + "s/" + filename(a.release.project) + "-" + a.release.tag + "." + a.ext
                                          }
  }

  object Github   extends Style {
    def artifactDepth                   = 0
    def filename(o:Org):String          = ???
    def filename(p:Project):String      = ???
    def filename(r:Release):String      = ???
    def filename(a:Artifact):String     = ???
  }

  case class SbtPlugin(sbtVersion:String = "0.13", scalaVersion:String = "2.10") extends Style {
    def artifactDepth                   = 1
    def filename(o:Org):String          = o.domains.mkString(".")
    /**
     * Plugin projects nest the Scala and sbt versions beneath the name, as in
     * "foo/scala_2.10/sbt_0.13".
     */
    def filename(p:Project):String      = (p.name +++ p.alt.map("_" + _)) + "/scala_" + scalaVersion + "/sbt_" + sbtVersion
    def filename(r:Release):String      = r.tag
    def filename(a:Artifact):String     = a.ext + "s/" + a.release.project.name + "." + a.ext
  }

  trait Source {
    def get(a:Artifact)(implicit style:Style):Option[File]
    def releases(x:Project)(implicit style:Style):List[Release]
    def projects(x:Org)(implicit style:Style):List[Project]
    def artifacts(x:Release)(implicit style:Style):List[Artifact]

    def stats(p:Project):Map[String, Int] = Map()
  }

  /**
   * Lists names under the style's path at the style's depth and turns each name into a child
   * coordinate with "/".
   */
  trait SourcePathList extends Source {
    def list(f:File, depth:Int):List[String]

    def releases(x:Project)(implicit style:Style)   = list(style.path(x), style.releaseDepth).map(x / _)
    def projects(x:Org)(implicit style:Style)       = list(style.path(x), style.projectDepth).map(x / _)
    def artifacts(x:Release)(implicit style:Style)  = list(style.path(x), style.artifactDepth).map(x / _)
  }

  class SourceFile(baseDir:File) extends SourcePathList {
    /**
     * The style's path is relative, so it is resolved under baseDir.
     */
    def list(f:File, depth:Int):List[String] = files(baseDir / f.unixPath, depth).toList

    def get(a:Artifact)(implicit style:Style):Option[File] = {
      val f = baseDir / style.path(a).unixPath
      if (f.exists) Some(f) else None
    }
  }

  class SourceURL(baseURL:URL) extends SourcePathList {
    /**
     * The trailing "/" makes the request target the directory listing page.
     */
    def list(f:File, depth:Int):List[String] = hrefs(baseURL / (f.unixPath + "/"), depth).toList

    def get(a:Artifact)(implicit style:Style):Option[File] = ???
  }

  class SourceGithub(userpass:Option[(String, String)] = None) extends Source {
    /**
     * Asks for 100 results per request; no further pages are requested.
     */
    private val api = URL("https://api.github.com") ++ List("per_page" -> 100)
    private def blockingGet(url:URL):String = {
      val fetch = userpass match {
        case Some((user, pass)) => url.getBasicAuth(user, pass)
        case None               => url.get
      }
      // On timeout or failure it returns a plain message instead of JSON. That message contains no
      // name fields, so the listing methods then give empty lists.
      fetch.block(60.s).getOrElse(s"Error downloading $url")
    }
    private val Name          = Pluck(""""name"\s*:\s*"([^"]+)"""".r, 1)
    private val FullName      = Pluck(""""full_name"\s*:\s*"([^"]+)"""".r, 1)

    def releases(x:Project)(implicit style:Style)   = (blockingGet(api / "repos" / x.org.name / x.name / "tags")).pluckAll(Name).toList.map(x / _)
    /**
     * The full name "owner/repo" loses its "owner/" prefix and is then parsed by Org./, so an
     * underscore in a repo name is split off as an alt.
     */
    def projects(x:Org)(implicit style:Style)       = (blockingGet(api / "users" / x.name / "repos")).pluckAll(FullName).toList.map(fullName => x / fullName.replaceAllLiterally(x.name + "/", ""))
    /**
     * Each tag offers a single artifact. "zip" matches no name prefix, so it becomes the ext.
     */
    def artifacts(x:Release)(implicit style:Style)  = List(x / "zip")

    def get(a:Artifact)(implicit style:Style):Option[File] = ???
    
    override def stats(p:Project):Map[String, Int] = {
      val json = blockingGet(api / "repos" / p.org.name / p.name)
      // Counts are read from the JSON with a regex rather than a parser. The keys come back
      // without the "_count" suffix, and any count that is missing is left out of the map.
      def count(k:String):Option[Int] = json.pluck(Pluck(s"""${k.quote}\\s*:\\s*(\\d+)""".r, 1)).map(_.toInt)
      "forks watchers stargazers open_issues subscribers".split(" ").flatMap(k => count(k + "_count").map(k ->)).toMap
    }
  }

  /**
   * Holds the style so callers can list and fetch without passing a style implicitly.
   */
  class Repo(val source:Source, val name:Option[String], val style:Style) {
    def releases(x:Project):List[Release]   = source.releases(x)(style)
    def projects(x:Org):List[Project]       = source.projects(x)(style)
    def artifacts(x:Release):List[Artifact] = source.artifacts(x)(style)

    def get(a:Artifact):Option[File] = source.get(a)(style)

    /**
     * Keeps the source and name and changes only the layout used to build paths.
     */
    def as(newStyle:Style):Repo = new Repo(source, name, newStyle)

    def /(orgName:String):Org = Org(orgName)
  }

  def apply(base:File, style:Style):Repo              = new Repo(new SourceFile(base), None, style)
  def apply(base:URL, style:Style):Repo               = new Repo(new SourceURL(base), None, style)
  def  github(user:String, pass:String):Repo          = new Repo(new SourceGithub(Some(user -> pass)), None, Github)

  val ivyLocal                  = Repo(File.home / ".ivy2/local", Ivy)
  val ivyCache                  = Repo(File.home / ".ivy2/cache", IvyCache)
  val mavenLocal                = Repo(File.home / ".m2/repository", Maven)
  val mavenCentral              = Repo(URL("http://central.maven.org/maven2"), Maven)
  val sbtPlugins                = Repo(URL("http://dl.bintray.com/sbt/sbt-plugin-releases"), SbtPlugin())
  
  val github:Repo               = new Repo(new SourceGithub, None, Github)

  /**
   * The order of this list sets precedence: local caches are tried before remote sources when
   * these repos are passed to listFirst.
   */
  val defaultRepos:Iterable[Repo] = List(ivyLocal, ivyCache, mavenLocal, mavenCentral, sbtPlugins, github)

  // the first repo giving a non-empty list wins
  private def listFirst[B](repos:Iterable[Repo], list:Repo => List[B]):List[B] =
    // Once a non-empty list is found, the remaining repos are not queried at all. If every repo
    // returns empty, the result is Nil.
    repos.foldLeft(Nil:List[B]) {
      case (Nil, repo)  => list(repo)
      case (found, _)   => found
    }
}
