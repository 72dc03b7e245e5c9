package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Re-runs [OTPCodeInput] on [composer] with the arguments an [OTPCodeInputRestart] captured.
 * [enabled] false locks the input like [locked]; [content] is the per-position cell renderer.
 * The captured change masks are only hints: the restarted call compares its arguments itself.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun recomposeOTPCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    codeLength: Int,
    onComplete: (String) -> Unit,
    enabled: Boolean,
    masked: Boolean,
    alphanumeric: Boolean,
    smsAutofill: Boolean,
    locked: Boolean,
    accessibilityLabel: String?,
    modifier: Modifier,
    isError: Boolean,
    requestFocus: Boolean,
    content: Function5<*, *, *, *, *, *>,
    changed: Int,
    changed1: Int,
    changed2: Int,
    composer: Composer,
    force: Int,
) {
    val cell = content as @Composable RowScope.(Char?, Boolean) -> Unit
    val restart: @Composable () -> Unit = {
        OTPCodeInput(
            code = code,
            onCodeChange = onCodeChange,
            codeLength = codeLength,
            onCodeComplete = onComplete,
            shouldFocus = requestFocus,
            autofillEnabled = smsAutofill,
            alphanumeric = alphanumeric,
            showError = isError,
            masked = masked,
            label = accessibilityLabel,
            modifier = modifier,
            locked = locked || !enabled,
            digitBox = cell,
        )
    }
    // A composable lambda compiles to a (Composer, Int) function, which is how it is invoked here.
    (restart as (Composer, Int) -> Unit)(composer, force or 1)
}
