package me.didit.sdk.features.location

/**
 * One normalized location sample.
 *
 * @property accuracyM horizontal accuracy radius, meters (null if unknown)
 * @property timeMillis wall-clock time of the sample, milliseconds
 * @property elapsedRealtimeMs monotonic clock sample time, milliseconds; null
 *   when the source can't supply it
 * @property altitudeM altitude in meters; null if unavailable
 * @property speedMps ground speed, meters/second; null if unknown
 * @property headingDeg heading in degrees; null if unknown
 * @property isMock whether the sample was flagged as a mock location; `null`
 *   when the flag can't be read
 * @property source which source produced this fix
 */
data class LocationFix(
  val latitude: Double,
  val longitude: Double,
  val accuracyM: Float?,
  val timeMillis: Long,
  val elapsedRealtimeMs: Long?,
  val altitudeM: Double?,
  val speedMps: Float?,
  val headingDeg: Float?,
  val source: String,
  val isMock: Boolean?,
)
