package me.didit.sdk

import me.didit.sdk.core.localization.SupportedLanguage

/**
 * Host-supplied options for a verification flow, passed to [DiditSdk.startVerification].
 *
 * @param languageLocale Language of the SDK UI; `null` follows the device language.
 * @param fontFamily Name of a font resource (`res/font`) of the host app used for the UI text;
 *                   `null` keeps the default font.
 * @param loggingEnabled Whether the SDK writes its logs to Logcat.
 * @param showCloseButton Whether the flow screens show a close button.
 * @param showExitConfirmation Whether leaving the flow asks for confirmation first.
 * @param showLanguageSelector Whether the flow shows the language selector.
 * @param closeOnComplete Whether the flow closes by itself when it completes instead of
 *                        showing the done screen.
 * @param defaultDocumentCamera Camera the document capture opens with.
 * @param showDocumentCameraSwitchButton Whether document capture offers a camera switch.
 * @param showLivenessCameraSwitchButton Whether face capture offers a camera switch.
 */
data class Configuration(
    val languageLocale: SupportedLanguage? = null,
    val fontFamily: String? = null,
    val loggingEnabled: Boolean = false,
    val showCloseButton: Boolean = true,
    val showExitConfirmation: Boolean = true,
    val showLanguageSelector: Boolean = true,
    val closeOnComplete: Boolean = false,
    val defaultDocumentCamera: CameraLens = CameraLens.BACK,
    val showDocumentCameraSwitchButton: Boolean = true,
    val showLivenessCameraSwitchButton: Boolean = true,
) {
    companion object {
        /** The configuration used when the host passes none. */
        val DEFAULT = Configuration()
    }
}
