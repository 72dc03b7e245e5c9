/*
 * Fixed set of event categories; each carries the snake_case string that toWireJson writes as
 * event_category.
 */
package me.didit.sdk.signals

enum class DiditEventCategory(val wireValue: String) {
  AUTH("auth"),
  SESSION("session"),
  GAMEPLAY("gameplay"),
  BONUS("bonus"),
  AFFILIATE("affiliate"),
  PAYMENT("payment"),
  DISPUTE("dispute"),
  SECURITY("security"),
  RESPONSIBLE_GAMBLING("responsible_gambling"),
  CUSTOM("custom"),
}
