/*
 * Holds consent screen text and flattens it into one ordered string list.
 */
package me.didit.sdk.features.consent.ui

data class BiometricConsentCopy(
    val title: String,
    val subtitle: String,
    val points: List<BiometricConsentPoint>,
    val policy: String,
    val checkbox: String,
    val agree: String
) {
    /**
     * Rebuilt on each access in this order: title, subtitle, each point's line, policy, checkbox,
     * agree.
     */
    val lines: List<String>
        get() = listOf(title, subtitle) + points.map { it.line } + listOf(policy, checkbox, agree)
}
