/*
 * Pairs a label and text with a drawable resource, and line joins the label and text with one
 * space.
 */
package me.didit.sdk.features.consent.ui

import androidx.annotation.DrawableRes

data class BiometricConsentPoint(
    val label: String,
    val text: String,
    @DrawableRes val icon: Int
) {
    val line: String
        get() = "$label $text"
}
