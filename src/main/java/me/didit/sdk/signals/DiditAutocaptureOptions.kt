/*
 * Holds the autocapture settings. The token is given as a function so callers can supply a
 * changing value. The secondary constructor wraps a fixed string in a lambda that returns it.
 */
package me.didit.sdk.signals

class DiditAutocaptureOptions(
  val monitoringToken: () -> String,
  val baseUrl: String? = null,
  val screenViews: Boolean = true,
  val behavior: Boolean = true,
  val preAuthBuffer: Int = 25,
  val maxEvents: Int = 500,
) {
  // Static-token convenience.
  constructor(
    monitoringToken: String,
    baseUrl: String? = null,
    screenViews: Boolean = true,
    behavior: Boolean = true,
    preAuthBuffer: Int = 25,
    maxEvents: Int = 500,
  ) : this({ monitoringToken }, baseUrl, screenViews, behavior, preAuthBuffer, maxEvents)
}
