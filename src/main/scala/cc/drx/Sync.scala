package cc.drx

/** Mirrors a folder tree by a rule that decides, for each file's relative path, to copy or skip it. */
class Sync(rule: File => Sync.Action) {
  def apply(src: File, dst: File, dryRun: Boolean = false): Unit =
    for (f <- src.walk) {
      val rel = File(src.file.toPath.relativize(f.file.toPath).toString)
      rule(rel) match {
        case Sync.Skip(file, reason) => if (dryRun) println(s"skip $file (${reason.name})")
        case Sync.Copy(file, reason) =>
          val target = dst / file
          // new or changed files only
          if (!target.isFile || target.size != f.size || target.file.lastModified != f.file.lastModified) {
            println(s"${if (dryRun) "would copy" else "copy"} $f to $target (${reason.name})")
            if (!dryRun) {
              target.mkParents
              java.nio.file.Files.copy(f.file.toPath, target.file.toPath,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES)
            }
          }
      }
    }
}

object Sync {
  sealed trait Action
  case class Skip(file: File, reason: Symbol) extends Action
  /** file is the target path, relative to the destination. */
  case class Copy(file: File, reason: Symbol) extends Action

  def apply(rule: File => Action): Sync = new Sync(rule)
  /** Copies every new or changed file of src into dst. */
  def apply(src: File, dst: File, dryRun: Boolean): Unit = Sync(f => Copy(f, Symbol("file")))(src, dst, dryRun)
}
