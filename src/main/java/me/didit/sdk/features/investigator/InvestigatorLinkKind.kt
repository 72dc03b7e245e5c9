/*
 * Pairs each link kind with its path segment, token header name and id field name.
 */
package me.didit.sdk.features.investigator

enum class InvestigatorLinkKind(val path: String, val tokenHeader: String, val idField: String) {
    REQUEST("requests", "X-Investigator-Request-Token", "request_id"),
    DECISION("decisions", "X-Investigator-Decision-Token", "decision_id"),
}
