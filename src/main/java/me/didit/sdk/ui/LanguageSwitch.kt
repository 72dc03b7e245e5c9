package me.didit.sdk.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Duration of the snapshot cross-fade that runs during an in-SDK language switch.
 */
const val LANGUAGE_CROSS_FADE_MS: Long = 320

/**
 * Lets Compose content switch the SDK's own UI language in place, without touching the
 * host app's language.
 *
 * Provided by [VerificationActivity]; null when there is no switchable host (e.g. unit tests).
 */
val LocalLanguageSwitcher = staticCompositionLocalOf<LanguageSwitcher?> { null }
