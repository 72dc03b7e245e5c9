package me.didit.sdk.ui

import me.didit.sdk.core.localization.SupportedLanguage

/** Provided to Compose by [VerificationActivity]; exposes the in-process cross-fade language switch. */
interface LanguageSwitcher {
    /**
     * Switch the SDK's own UI language to [language] in place, then invoke [onApply].
     *
     * When possible, snapshot the current frame, swap the resources, then fade the snapshot
     * out over the new content. With animations disabled the swap is instant (no snapshot).
     * The host app's language is untouched.
     */
    fun switchTo(language: SupportedLanguage, onApply: () -> Unit)
}
