/*
 * Exercises files, archives, compression codecs, shell commands, OS queries, git, Maven and Ivy
 * repositories, HTTP URLs and memory-mapped double arrays against the real filesystem and external
 * programs. Several tests need tar, git, sleep, sh and Linux /proc. The companion object creates a
 * fresh temp directory per call and wraps writing, reading and running shell commands. Its entry
 * helper builds archive entries whose name is the relative path while the bytes stream from the
 * absolute file, so archives store relative names.
 */
package cc.drx

import org.junit.Assert._
import org.junit.Test
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import Implicit.ec
import EnrichTest.printed

object IOTest {
  def tempDir(): File = File(java.nio.file.Files.createTempDirectory("drx").toFile)
  /**
   * Callers pass nested paths such as sub/b.txt and rely on out creating the missing parent
   * directories; f is returned so a write can be chained.
   */
  def write(f: File, text: String): File = { f.out.print(text); f }
  def read(f: File): String = f.in.lines().mkString("\n")
  /**
   * Waits up to 30 seconds for the command's output lines, and .get throws when the command
   * failed.
   */
  def sh(dir: File, cmd: String*): List[String] = Shell(cmd, dir).lines.blockWithoutWarning(Time(30)).get
  /** An archive entry named rel, read from root/rel. */
  def entry(root: File, rel: String): FileEntry = { val f = root / rel; FileEntry(File(rel), f.in, f.size, f.modified) }
}

class IOTest {
  import IOTest._

  @Test def archives(): Unit = {
    val dir = tempDir()
    write(dir / "a.txt", "alpha")
    write(dir / "sub/b.txt", "beta")
    val entries = List(entry(dir, "a.txt"), entry(dir, "sub/b.txt"))
    // The same two entries are written and read back in every writable format, and their order
    // must survive the round trip.
    for (ext <- List("tar", "tgz", "tbz2", "zip", "jar", "7z", "ar")) {
      val f = dir / s"out.$ext"
      // New entries are built for each format from the saved paths, so each write reads fresh
      // streams instead of ones the previous format already consumed.
      Archive(f).write(_ ++= entries.map(e => entry(dir, e.file.path)))
      assertEquals(ext, List("a.txt", "sub/b.txt"), Archive(f).files.map(_.file.path).toList)
      assertEquals(ext, "alpha", Archive(f).files.map(e => new String(e.in.toByteArray)).next())
    }
    // cpio is read only: write one with the library itself
    val cpio = dir / "out.cpio"
    val out = new org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream(cpio.out.os)
    // The declared size 5 is the byte length of "alpha" written next.
    val e = new org.apache.commons.compress.archivers.cpio.CpioArchiveEntry("a.txt", 5)
    out.putArchiveEntry(e); out.write("alpha".getBytes); out.closeArchiveEntry(); out.close()
    // CPIO is readable but not writable, so the archive is produced with commons-compress
    // directly.
    assertFalse(Archive.CPIO.canWrite(cpio))
    assertEquals(List("a.txt" -> "alpha"), Archive(cpio).files.map(e => e.file.path -> new String(e.in.toByteArray)).toList)
  }

  @Test def walkIntoNestedArchives(): Unit = {
    val dir = tempDir()
    write(dir / "x.txt", "deep")
    Archive(dir / "inner.tgz").write(_ += entry(dir, "x.txt"))
    val outer = tempDir()
    Archive(outer / "outer.zip").write(_ ++= List(entry(dir, "inner.tgz"), entry(dir, "x.txt")))
    write(outer / "plain.txt", "plain")
    // walk descends into archives nested in archives, joining archive and entry names with "/",
    // and also yields plain files; prefixes are stripped to compare relative names.
    val found = Archive.walk(outer).map(e => e.file.path.stripPrefix(outer.path + "/") -> new String(e.in.toByteArray)).toList
    assertEquals(List("outer.zip/inner.tgz/x.txt" -> "deep", "outer.zip/x.txt" -> "deep", "plain.txt" -> "plain"), found)
    // Three of the progress pairs are expected to carry a positive count in their first element,
    // the same number as the files walked above.
    assertEquals(3, Archive.walkWithProgress(outer).count(_._1.n > 0))
    // Lists every open descriptor of this JVM through /proc/self/fd to check that walking left no
    // handle on outer.zip.
    val open = new java.io.File("/proc/self/fd").listFiles.flatMap(fd => Try(java.nio.file.Files.readSymbolicLink(fd.toPath).toString).toOption)
    assertFalse(open.mkString(" "), open.exists(_.endsWith("outer.zip")))
    Archive(outer / "bad.tar").write(_ ++= List(entry(dir, "x.txt"), entry(dir, "inner.tgz")))
    val bad = new java.io.RandomAccessFile((outer / "bad.tar").file, "rw")
    // Overwrites bytes inside the tar past the first entry; the expected list shows walk still
    // yields bad.tar/x.txt and the other files instead of failing.
    bad.seek(1024 + 148); bad.write("garbage!".getBytes); bad.close()
    assertEquals(List("bad.tar/x.txt", "outer.zip/inner.tgz/x.txt", "outer.zip/x.txt", "plain.txt"),
      Archive.walk(outer).map(_.file.path.stripPrefix(outer.path + "/")).toList)
  }

  @Test def extractSkipsEntriesOutsideTheFolder(): Unit = {
    val dir = tempDir()
    write(dir / "ok.txt", "fine")
    val tgz = dir / "in.tgz"
    // The second entry's name climbs out of the target folder, which would place it at
    // dir/evil.txt.
    Archive(tgz).write(_ ++= List(entry(dir, "ok.txt"), FileEntry(File("../evil.txt"), (dir / "ok.txt").in, 4, new java.util.Date)))
    val out = dir / "out"
    Archive.TGZ.reader(tgz).extract(out)
    assertEquals("fine", read(out / "ok.txt"))
    (dir / "empty").mkdirs
    sh(dir, "tar", "czf", "dirs.tgz", "empty")
    Archive.TGZ.reader(dir / "dirs.tgz").extract(out)
    // An archived empty directory is recreated as a directory on extract.
    assertTrue((out / "empty").isDir)
    write(dir / "d/c.txt", "gamma")
    sh(dir, "tar", "cf", "in.tar", "ok.txt", "d")
    Archive(dir / "re.zip").write(w => Archive(dir / "in.tar").list.foreach(w += _))
    Archive.ZIP.reader(dir / "re.zip").extract(dir / "re")
    assertEquals("gamma", read(dir / "re/d/c.txt"))
    assertFalse((dir / "evil.txt").exists)
    // Passing a codec compresses each extracted file and appends its extension, giving ok.txt.gz.
    Archive.TGZ.reader(tgz).extract(dir / "gz", Compress.GZ)
    assertEquals("fine", Compress.GZ((dir / "gz/ok.txt.gz").in).lines().mkString)
  }

  @Test def compression(): Unit = {
    // Long repetitive text makes the compressed bytes differ from the input, which the next
    // assertion checks for every codec.
    val text = "compress me " * 50
    import Compress._
    for (codec <- List(GZ, BZ2, DEFLATE, XZ, LZMA, LZ4, LZ4Apache, LZ4Framed, SNAPPY, ZST)) {
      val bytes = new ByteArrayOutputStream
      Output(bytes).as(codec).print(text)
      assertNotEquals(codec.toString, text, bytes.toString)
      assertEquals(codec.toString, text, codec(new ByteArrayInputStream(bytes.toByteArray)).lines().mkString)
    }
    // The codec is picked from the last extension, case-insensitively (x.SZ gives SNAPPY), and
    // .zst is expected not to map to any codec.
    assertEquals(Some(BZ2), Compress(File("x.tar.bz2")))
    assertEquals(Some(SNAPPY), Compress(File("x.SZ")))
    assertEquals(None, Compress(File("x.zst")))
    assertEquals(None, Compress(File("x.txt")))
    for (codec <- List(BROTLI, DEFLATE64, Z)) {
      assertFalse(codec.canWrite)
      val bytes = new ByteArrayOutputStream
      // A read-only codec prints a "not supported" message and passes bytes through unchanged when
      // asked to write.
      assertTrue(printed(codec(bytes).print("raw")).contains("not supported"))
      assertEquals("raw", bytes.toString)
    }
  }

  @Test def files(): Unit = {
    val f = File("/x/y/report.tar.gz")
    // basename drops only the last extension, so report.tar.gz keeps "report.tar".
    assertEquals(("report.tar.gz", "report.tar", "gz"), (f.name, f.basename, f.ext))
    assertEquals(Some(File("/x/y")), f.parent)
    assertEquals(File("/x/y/report.tar.kson"), f.companion("kson"))
    // companion replaces the last extension, or appends one when the name has none.
    assertEquals(File("/x/repo.git"), File("/x/repo").companion("git"))
    assertEquals(File("/x/y/z/q"), File("/x/y") / "z" / Symbol("q"))
    val dir = tempDir()
    write(dir / "b/c.txt", "c")
    write(dir / "a.txt", "a")
    // walk without a depth yields files only, in sorted order; with an argument the directory b is
    // listed too, and a plain file walks to itself.
    assertEquals(List("a.txt", "b/c.txt"), dir.walk.map(_.path.stripPrefix(dir.path + "/")).toList)
    assertEquals(List("a.txt", "b", "b/c.txt"), dir.walk(1).map(_.path.stripPrefix(dir.path + "/")).toList)
    assertEquals(List(dir / "a.txt"), (dir / "a.txt").walk.toList)
    // orElse falls back to the second file because the first does not exist.
    assertEquals(dir / "a.txt", (dir / "none") orElse (dir / "a.txt"))
    assertTrue(glob"*.txt" matches "a.txt")
    val glob = Glob.ignoreCase("ivy-*.x?l")
    assertTrue(glob matches "IVY-1.0.XML")
    // The literal "-" after "ivy" must match, so "ivy.xml" fails; "?" covers exactly one
    // character.
    assertFalse(glob matches "ivy.xml")
    assertTrue(Input.resource(File("cc/drx/Vec.class")).isDefined)
    assertEquals(None, Input.resource(File("cc/drx/none")))
    // 300 bytes wrap through every byte value, and 300 is a multiple of 3, so the encoded text
    // needs no padding.
    val bytes = Array.tabulate[Byte](300)(_.toByte)
    (dir / "data.b64").out.print(Base64.encode(bytes))
    assertArrayEquals(bytes, Base64.decode(new String((dir / "data.b64").in.toByteArray)))
  }

  @Test def watchCallsBackOnAChange(): Unit = {
    val f = write(tempDir() / "w.txt", "one")
    val changed = new java.util.concurrent.CountDownLatch(1)
    f.watch(_ => changed.countDown())
    // The pause lets the watcher register before the write; the latch then waits up to 5 seconds
    // for the callback.
    Thread.sleep(300)
    write(f, "two, longer")
    assertTrue(changed.await(5, java.util.concurrent.TimeUnit.SECONDS))
  }

  @Test def shell(): Unit = {
    // canon resolves links in the temp path, so it compares equal to what pwd prints for a process
    // started there.
    val dir = tempDir().canon
    assertEquals(List("a b"), Shell("echo", "a b").lines.block(Time(10)).get)
    // A non-zero exit code is returned as a successful value rather than a failed future.
    assertEquals(3, Shell("sh", "-c", "exit 3").exitCode.block(Time(10)).get)
    // resultString trims surrounding whitespace, so "  x \n" becomes "x".
    assertEquals("x", Shell(List("printf", "  x \n")).resultString.block(Time(10)).get)
    assertEquals(List(dir.path), sh(dir, "pwd"))
    assertEquals(List("pwd", "-P"), (Shell("pwd") ++ List("-P")).args)
    assertEquals(0, Shell("true").run.block(Time(10)).get)
    // fork waits for the process and returns its exit code directly.
    assertEquals(2, Shell("sh", "-c", "exit 2").fork)
    // A program that cannot be found gives a failed future.
    assertTrue(Shell("no-such-program-drx").lines.block(Time(10)).isFailure)
  }

  @Test def osFacts(): Unit = {
    // These facts pin the test environment: Java newer than 8, Scala 2.13 and Linux.
    assertFalse(OS.java8)
    assertTrue(OS.scala213)
    assertTrue(OS.isLinux)
    assertTrue(Ansi.strip(OS.info).contains("scalaVersion:" + OS.scalaVersion))
    assertTrue(OS.heap.max.n > 0)
    assertTrue(OS.drive.values.forall(_.n > 0))
    val lib = tempDir()
    write(lib / "libdrx.so", "")
    val libraryPath = System.getProperty("java.library.path")
    // java.library.path is pointed at the temp directory so where finds only the file written
    // there; the finally block puts the old value back.
    System.setProperty("java.library.path", lib.path)
    try assertEquals(List((lib / "libdrx.so").canon), OS.where("libdrx"))
    finally System.setProperty("java.library.path", libraryPath)
  }

  @Test def processes(): Unit = {
    // The unusual sleep argument lets ps("sleep 31.5") match exactly this process.
    val p = new ProcessBuilder("sleep", "31.5").start()
    assertTrue(OS.ps.exists(_.pid == p.pid))
    assertEquals(List(p.pid), OS.ps("sleep 31.5").map(_.pid.toLong).toList)
    assertTrue(OS.jps.exists(_.pid == ProcessHandle.current.pid))
    OS.kill(p.pid.toInt)
    // waitFor returning true within 5 seconds shows that kill ended the process.
    assertTrue(p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS))
  }

  @Test def git(): Unit = {
    val dir = tempDir().canon
    sh(dir, "git", "init", "-q")
    sh(dir, "git", "config", "user.email", "dev@example.org")
    sh(dir, "git", "config", "user.name", "A Dev")
    write(dir / "a.txt", "one")
    sh(dir, "git", "add", "a.txt")
    // Git.find locates the repository from the working directory, and its gitdir is the .git
    // folder inside it.
    val git = Git.find(dir).get
    assertEquals(dir / ".git", git.gitdir)
    def await[A](f: Future[A]) = f.blockWithoutWarning(Time(30)).get
    // commit records what was staged with git add.
    await(git.commit("first"))
    // The tag v1.0 is what versions reports later as Version("1.0") paired with the first commit.
    sh(dir, "git", "tag", "v1.0")
    assertFalse(await(git.dirty))
    write(dir / "a.txt", "two")
    assertTrue(await(git.dirty))
    // diff reports changed files relative to the working tree.
    assertEquals(List(File("a.txt")), await(git.diff))
    // undo restores the file from the last commit, bringing back "one".
    await(git.undo(File("a.txt")))
    assertEquals("one", read(dir / "a.txt"))
    write(dir / "a.txt", "three")
    // autoCommit commits unstaged changes too, leaving the tree clean.
    await(git.autoCommit("second"))
    assertFalse(await(git.dirty))
    // With nothing left to commit, autoCommit is expected to fail.
    assertTrue(git.autoCommit().blockWithoutWarning(Time(30)).isFailure)
    // A new Git instance for the same directory reads history from disk; log lists commits newest
    // first.
    val fresh = Git(dir)
    assertEquals(List("second", "first"), await(fresh.log).map(_.msg))
    assertEquals("second", await(fresh.head).msg)
    assertEquals(List("first"), await(fresh.commits(2)).drop(1).map(_.msg))
    assertEquals(List(Version("1.0") -> "first"), await(fresh.versions).map { case (v, c) => v -> c.msg })
    assertTrue(Set("master", "main")(await(fresh.branch)))
    // syncBareTo creates a bare mirror holding the same history, which then serves as origin for
    // sync.
    val bare = fresh.syncBareTo(tempDir() / "mirror.git")
    assertTrue(bare.isBare)
    assertEquals(List("second", "first"), await(bare.log).map(_.msg))
    sh(dir, "git", "remote", "add", "origin", bare.gitdir.path)
    await(fresh.sync(branch = await(fresh.branch)))
  }

  @Test def mavenAndIvyRepositories(): Unit = {
    val maven = tempDir()
    for (v <- List("1.0", "1.10", "1.2-SNAPSHOT")) write(maven / s"org/example/foo/$v/foo-$v.jar", "jar")
    write(maven / "org/example/foo/1.10/foo-1.10-sources.jar", "src")
    write(maven / "org/example/bar/1.0/bar-1.0.pom", "pom")
    write(maven / "org/example/baz_2.13/2.0/baz_2.13-2.0.jar", "jar")
    // The implicit repository list is what org.list and version listing search.
    implicit val repos: Iterable[Repo.Repo] = List(Repo(maven, Repo.Maven))
    val org = Repo.Org("org.example")
    // The Scala suffix _2.13 is dropped from listed names, so baz_2.13 appears as "baz"; names
    // come back sorted.
    assertEquals(List("bar", "baz", "foo"), org.list.map(_.name))
    assertEquals(List(maven / "org/example/baz_2.13/2.0/baz_2.13-2.0.jar"), (org / "baz_2.13" / "2.0").list.flatMap(repos.head.get))
    val foo = org / "foo"
    // Versions sort with Version ordering: 1.0, then 1.2-SNAPSHOT, then 1.10.
    assertEquals(List("1.0", "1.2-SNAPSHOT", "1.10"), foo.list.map(_.tag))
    // stable skips the snapshot and picks the newest final version, 1.10.
    assertEquals(Some("1.10"), foo.stable.map(_.tag))
    // alt reads the qualifier after the dash, and * swaps a qualifier in: 1.0 * RC2 gives 1.0-RC2.
    assertEquals((Some("RC1"), "1.0-RC2"), ((foo / "1.0-RC1").alt, ((foo / "1.0") * "RC2").tag))
    val arts = (foo / "1.10").list
    assertEquals(List(None -> "jar", Some("sources") -> "jar"), arts.map(a => a.alt -> a.ext).sorted)
    val jar = arts.find(_.alt.isEmpty).get
    assertEquals(File("org/example/foo/1.10/foo-1.10.jar"), jar.path(Repo.Maven))
    assertEquals(Some(maven / "org/example/foo/1.10/foo-1.10.jar"), repos.head.get(jar))
    // Repo.Maven.artifact parses a Maven layout path back into the same artifact.
    assertEquals(Some(jar), Repo.Maven.artifact(new java.io.File("org/example/foo/1.10/foo-1.10.jar")))

    val ivy = tempDir()
    write(ivy / "org.example/foo/1.0/jars/foo.jar", "jar")
    write(ivy / "org.example/foo/1.0/ivys/ivy.xml", "ivy")
    write(ivy / "org.example/foo/1.0/srcs/foo-sources.jar", "src")
    val ivyArts = (Repo.Org("org.example") / "foo" / "1.0").list(List(Repo(ivy, Repo.Ivy)))
    // Ivy files live in jars, ivys and srcs subfolders, which filename reproduces.
    assertEquals(List("jars/foo.jar", "ivys/ivy.xml", "srcs/foo-sources.jar").sorted, ivyArts.map(a => Repo.Ivy.filename(a)).sorted)

    val cache = tempDir()
    write(cache / "org.example/foo/1.0/ivy-1.0.xml", "ivy")
    write(cache / "org.example/foo/1.0/jars/foo.jar", "jar")
    write(cache / "org.example/foo/1.0/.sbt.ivy.lock", "")
    write(cache / "org.example/foo/1.0/ivydata-1.0.properties", "")
    val synced = tempDir()
    // sync copies a cache into the Ivy layout, moving ivy-1.0.xml into ivys, and the lock and
    // ivydata files are expected not to appear.
    Repo.Ivy.sync(cache, synced)
    assertEquals(List("org.example/foo/1.0/ivys/ivy-1.0.xml", "org.example/foo/1.0/jars/foo.jar"),
      synced.walk.map(_.path.stripPrefix(synced.path + "/")).toList)
  }

  @Test def repositoryOverHttp(): Unit = {
    val root = tempDir()
    write(root / "org/example/foo/1.0/foo-1.0.jar", "jar")
    write(root / "org/example/foo/2.0/foo-2.0.jar", "jar")
    // Port 0 lets the OS choose a free port, read back from getAddress below.
    val server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => {
      val f = root / exchange.getRequestURI.getPath
      // /auth echoes the Authorization header, directories render as links of child names, and
      // other paths serve file bytes.
      val body = if (exchange.getRequestURI.getPath == "/auth") exchange.getRequestHeaders.getFirst("Authorization").getBytes
                 else if (f.isDir) f.list.map(c => s"""<a href="${c.name}/">${c.name}</a>""").mkString("<html>", "\n", "</html>").getBytes
                 else f.in.toByteArray
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    try {
      val port = server.getAddress.getPort
      val url = url"http://127.0.0.1:$port/"
      implicit val repos: Iterable[Repo.Repo] = List(Repo(url, Repo.Maven))
      assertEquals(List("1.0", "2.0"), (Repo.Org("org.example") / "foo").list.map(_.tag))
      assertEquals("jar", (url / "org/example/foo/1.0/foo-1.0.jar").get.block(Time(10)).get)
      // The echoed header shows the Basic credentials the client built from "u" and "p".
      assertEquals("Basic dTpw", (url / "auth").getBasicAuth("u", "p").block(Time(10)).get)
      // No file exists for /missing, and the request is expected to fail.
      assertTrue((url / "missing").get.block(Time(10)).isFailure)
      // Query parameters accumulate across path steps, and the space in "a b" is encoded as "+".
      assertEquals(url + "x?per_page=100&q=a+b", ((url ++ List("per_page" -> 100)) / "x" ++ List("q" -> "a b")).toString)
    } finally server.stop(0)
  }

  @Test def memoryMappedDoubles(): Unit = {
    val f = (tempDir() / "d.bin").file
    // The file is sized for six doubles when the length is given.
    val a = ArrayDoubleFile(f, 6)
    a := List(1.0, 2, 3, 4, 5, 6)
    a(5) = 60
    // After close, reopening without a length reads the count from the file, including the a(5)
    // update.
    a.close()
    val b = ArrayDoubleFile(f)
    assertEquals(List(1.0, 2, 3, 4, 5, 60), b.toList)
    assertEquals(List(3.0, 4), b.drop(2).take(2).toList)
    // Two rows of three, so row 1 holds elements 3 to 5: 4, 5 and 60.
    assertEquals(List(4.0, 5, 60), GridArrayDoubleFile(2, 3, f).row(1).toList)
  }
}
