/*
 * Finds a git directory from a path and wraps it in a handle that runs git commands through Shell,
 * returning Futures. `find` checks a list of candidate locations; a candidate counts when it holds
 * HEAD, config, objects and refs. A handle reads its config lazily to detect or set bare mode, and
 * parses `git log` output into Commit and Ref values. The `tags` and `refs` fields start their git
 * log runs as soon as a handle is built. `sync` chains autoCommit, pull and push in that order.
 */
package cc.drx
import cc.drx._
import scala.concurrent._
object Git {
  private lazy val gitdirFiles = "HEAD config objects refs".split(' ').toList
  private def check(dir: File)(implicit ec: ExecutionContext) = {
    if (gitdirFiles.forall(f => (dir / f).exists)) Some(new Git(dir)) else None
  }

  /**
   * Candidates in order of preference: the path itself, its .git child, its "git" companion, then
   * the .git of its parent and grandparent.
   */
  def find(f: File)(implicit ec: ExecutionContext): Option[Git] = check(f) | {
    check(f / ".git")
  } | {
    check(f.companion("git"))
  } | {
    check(f / "../.git")
  } | {
    check(f / "../../.git")
  }

  /**
   * With no match, the given path is wrapped as-is, uncanonicalized and unchecked.
   */
  def apply(f: File)(implicit
      ec: ExecutionContext
  ): Git = find(f.canon) | {
    new Git(f)
  }

  def apply(implicit ec: ExecutionContext): Git = apply(File.cwd)
}

class Git(val gitdir: File)(implicit ec: ExecutionContext) {
  val config = gitdir / 'config

  /**
   * Git(dst) goes through find, so the copied dst must itself look like a gitdir.
   */
  def syncBareTo(dst: File, dryRun: Boolean = false): Git = {
    Sync(gitdir, dst, dryRun)
    Git(dst).makeBare
  }

  /**
   * Read once per instance, so isBare stays cached after makeBare rewrites the file; that is why
   * makeBare returns a fresh Git(gitdir).
   */
  private lazy val configLines = config.in.lines().toList
  lazy val isBare = {
    configLines.exists(BareTruePat.matchesFully(_))
  }
  /**
   * Group 1 captures the leading indentation, so the rewrite keeps it: "\tbare = false" becomes
   * "\tbare = true".
   */
  private val BareTruePat = """(\s*)(bare\s*=\s*true\s*)""".r.ignoreCase
  private val BareFalsePat = """(\s*)(bare\s*=\s*false\s*)""".r.ignoreCase

  /**
   * Only a config that explicitly says bare = false is rewritten; already-bare or unset configs
   * just print a message.
   */
  def makeBare: Git = {
    def explicitlyNotBare = configLines.exists(BareFalsePat.matchesFully(_))

    if (isBare) {
      println(Orange("Warn, this repo is already bare 'bare = true'"))
    } else if (!explicitlyNotBare) {
      println(Red("Error, this can only make repo's bare that explictly set 'bare = false' in .git/config"))
    } else {
      config.out.print { f =>
        configLines.map(_ match {
          case BareFalsePat(space, _) => s"${space}bare = true"
          case x                      => x
        }).foreach(f.println)
      }
    }
    Git(gitdir)
  }

  override def toString: String = s"Git(${gitdir.path})"

  // the work tree is the folder that owns the gitdir (r for r/.git, r for r.git), whatever the cwd
  private val gitCmd = List("git", "--git-dir", gitdir.path, "--work-tree", gitdir.canon.path.stripSuffix(".git"))

  /**
   * Only cmd is split on whitespace; args go through whole, so a commit message with spaces stays
   * one argument.
   */
  private def git(cmd: String, args: String*) = Shell(gitCmd ++ cmd.split("""\s+""") ++ args)

  /**
   * diff-index --quiet exits non-zero when the tree differs from HEAD; bare repos report clean
   * without running git.
   */
  def dirty: Future[Boolean] = {
    if (isBare) Future.successful { false }
    else git("diff-index --quiet HEAD --").exitCode.map(_ != 0)
  }

  def autoCommit(msg: String = "auto commit") = for {
    // When the tree is clean the filter fails the Future with NoSuchElementException, which sync
    // recovers from.
    dirt <- dirty if dirt
    lines <- git("commit -a -m", msg).lines
  } yield lines

  def commit(msg: String) = git("commit -m", msg).lines

  def push(args: String*) = git("push", args: _*).lines
  def pull(args: String*) = git("pull", args: _*).lines

  private def asFiles(res: Future[List[String]]) = res.map(_.map(File(_)))

  def branch = for {
    lines <- git("rev-parse --abbrev-ref HEAD").lines if lines.nonEmpty
  } yield lines.head

  def staged = asFiles { git("diff --name-only --cached").lines }
  def diff = asFiles { git("diff --name-only").lines }
  def patch = git("diff").lines.map(_.mkString("\n"))

  def show(date: Date, file: File) = git("show", s"HEAD@{${date.isoDay}}:${file.path}").lines
  def log(format: String) = git("log", s"--format=$format", "--decorate=full").lines
  def log: Future[List[Commit]] = commits

  def head: Future[Commit] = logCommits("HEAD", "-1").map(_.head)

  def commits: Future[List[Commit]] = logCommits()
  def commits(lastN: Int): Future[List[Commit]] = logCommits(s"-$lastN")

  def versions: Future[List[(Version, Commit)]] = for {
    ts <- tags
  } yield ts.collect {
    case (ref, c) if ref.isVersion => {
      val r = ref.short
      val ver = if (r.startsWith("v") || r.startsWith("@")) r.drop(1) else r
      Version(ver) -> c
    }
  }.sortBy(_._1)

  private def logCommitRefs(optFlags: String*) = {
    for {
      cs <- logCommits(optFlags: _*)
    } yield for { c <- cs; r <- c.refs } yield (r, c)
  }

  /**
   * Fields are hash, author name, email, Unix seconds, subject and decoration, joined by the ANSI
   * field separator, each record ended by the record separator.
   */
  private def logCommits(optFlags: String*) = {
    val fieldSep = Data.Ansi.Field
    val recordSep = Data.Ansi.Record
    val format = ("H an ae at s d".split(' ').map("%" + _).mkString(fieldSep) + recordSep)
    val logCmd = git("log", s"--format=$format", "--decorate=full") ++ optFlags
    for {
      lines <- logCmd.lines
    } yield {
      // Lines are joined with no separator and split again on the record marker. Records with
      // fewer than five fields, such as a trailing blank, are dropped.
      val records = lines.mkString("").split(recordSep)
      for {
        record <- records.toList
        f = record.split(fieldSep) if f.length >= 5
      } yield {
        // An empty decoration is a trailing empty field that split drops, leaving five fields and
        // no refs. " (HEAD -> refs/heads/master, tag: refs/tags/v1)" yields two Refs.
        val refs = if (f.length != 6) Nil else {
          val stripValues = "HEAD ->,(,),tag:".split(',')
          f(5).strip(stripValues).trim.split("""\s*,\s*""").toList.map(Ref(_))
        }
        Commit(id = f(0), author = f(1), email = f(2), date = Date.fromSec(f(3).toLong), msg = f(4), refs = refs)
      }
    }
  }

  /**
   * Uses HEAD's own @-tag if present. Otherwise it takes the next version after the highest @-tag
   * in string order, or one built from today's date when none exist.
   */
  def krypton = for {
    h <- head
    ts <- tags
  } yield {
    h.refs.find(_.isKrypton) match {
      case Some(ref) => Version(ref.short.drop(1))
      case _ => ts.map(_._1).filter(_.isKrypton).map(_.short).sorted.lastOption match {
        case Some(last) => Version.kryptonNext(last.drop(1), Date.now)
        case _ => Date.now.krypton.take(1)
      }
    }
  }

  case class Commit(id: String, author: String, email: String, date: Date, msg: String, refs: List[Ref]) {
    lazy val lastName = author.split("""\s+""").lastOption.getOrElse(author)
    lazy val shortId = id.take(10)
    private def niceRefs = if (refs.isEmpty) "" else refs.map(_.nice).mkString("(", ", ", ")")
    def nice = f"$shortId ${lastName.take(8)}%8s ${date.toRelativeString}%10s $niceRefs ${msg.take(80)}"
  }

  case class Ref(path: String) {
    /**
     * "refs/remotes/origin/master" becomes "origin/master".
     */
    lazy val short = path.strip("refs/tags/ refs/heads/ refs/remotes/".split(" ").toList)
    lazy val isTag = path.startsWith("refs/tags/")
    lazy val isRemote = path.startsWith("refs/remotes/")
    lazy val isLocal = path.startsWith("refs/heads/")
    /**
     * "refs/tags/v1.2" and "refs/tags/1.2.3" count as versions; versions drops a leading "v" or
     * "@", giving "1.2".
     */
    lazy val isVersion = isTag && (short.startsWith("v") || VersionPat.matchesFully(short))
    lazy val isKrypton = isTag && KryptonPat.matchesFully(short)
    def nice = {
      val color = if (isVersion) Red else if (isTag) Orange else if (isLocal) Green else Blue
      color.ansi(short)
    }
    private lazy val VersionPat = """v?[\d\.]+""".r
    private lazy val KryptonPat = """@[0-9a-zA-Z]+""".r
  }

  // Ref("refs/heads/master") Ref("refs/remotes/origin") Ref("refs/tags/x")
  val tags: Future[List[(Ref, Commit)]] = logCommitRefs("--no-walk", "--tags")
  val refs: Future[List[(Ref, Commit)]] = logCommitRefs()

  def undo(file: File): Future[List[String]] = git("checkout", "--", file.path).lines

  def sync(remote: String = "origin", branch: String = "master") = for {
    // A clean tree makes autoCommit fail, so the failure is recovered to let pull and then push
    // still run.
    _ <- autoCommit().recover { case _: NoSuchElementException => Nil }
    _ <- pull(remote, branch)
    res <- push(remote, branch)
  } yield res

}
