package sbt

/**
 * Stand-in for sbt's ModuleID and CrossVersion, which are published for Scala 2.12 only: just the
 * members that cc.drx.Deps calls, so that Deps can name the modules of its bt.kson keys.
 */
final case class ModuleID(organization: String, name: String, revision: String,
                          configurations: Option[String] = None, crossVersion: CrossVersion = CrossVersion.disabled) {
  def withConfigurations(configurations: Option[String]): ModuleID = copy(configurations = configurations)
  def withCrossVersion(crossVersion: CrossVersion): ModuleID = copy(crossVersion = crossVersion)
}

/** How a module's name carries the Scala version. */
sealed trait CrossVersion

object CrossVersion {
  case object Disabled extends CrossVersion
  case object Binary extends CrossVersion
  case object Patch extends CrossVersion
  case object Full extends CrossVersion
  val disabled: CrossVersion = Disabled
  val binary: CrossVersion = Binary
  val patch: CrossVersion = Patch
  val full: CrossVersion = Full
}
