package me.didit.sdk.features.location

/**
 * The location permission grant state. [permission] is the grant's string
 * value, or null when no location permission is granted.
 */
enum class LocationGrant(val permission: String?) {
  PRECISE("granted_precise"),
  APPROXIMATE("granted_approximate"),
  /**
   * The only entry whose permission is null, meaning no location grant.
   */
  NONE(null),
}
