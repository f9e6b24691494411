/*
 * Builds sbt module dependencies from string keys, reading each key's settings from the loaded
 * BootKeys context.
 */
package cc.drx

import sbt._

object Deps {
  private val bootKeys = BootKeys.load

  def dep(key: String): Option[sbt.ModuleID] = {
    for {
      ctx  <- bootKeys.getContext(key)
      org  <- ctx.get("org")
      prj  <- ctx.get("prj")
      ver  <- ctx.get("ver")
      // A missing "config" entry passes None.
      id    = ModuleID(organization = org, name = prj, revision = ver).withConfigurations(configurations = ctx.get("config"))
    } yield {
      ctx.get("cross") match {
        case Some("binary") ⇒ id.withCrossVersion(CrossVersion.binary)
        case Some("patch")  ⇒ id.withCrossVersion(CrossVersion.patch)
        case Some("full")   ⇒ id.withCrossVersion(CrossVersion.full)
        // Absent or unrecognized "cross" values disable cross-versioning.
        case _              ⇒ id.withCrossVersion(CrossVersion.disabled)
      }
    }
  }

  /**
   * Keys lacking a context, org, prj or ver are dropped silently.
   */
  def apply(keys: String*): Seq[sbt.ModuleID] =
    keys
      .toSeq
      .flatMap(dep)
}
