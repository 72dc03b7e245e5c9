package me.didit.sdk.features.contact

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowIconChip
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A contact field screen, emitted into the caller's column: the steps header, the [iconDrawable]
 * tile (with a sandbox chip when [sandboxBadge]), the [title], the [body], the inline
 * [fieldError] and the [note] in [noteTone], shown as a banner above the body or a caption line
 * under it as [emphasis] says.
 */
@Composable
fun ContactFieldScreenScaffold(
    stepNumber: Int,
    totalSteps: Int,
    onBack: (() -> Unit)?,
    onClose: (() -> Unit)?,
    @DrawableRes iconDrawable: Int,
    sandboxBadge: Boolean,
    title: String,
    emphasis: ContactFieldEmphasis,
    note: String?,
    noteTone: ContactFieldNoteTone,
    fieldError: ContactFieldError?,
    body: @Composable () -> Unit,
) {
    FeatureStepsHeader(stepNumber, totalSteps, onBack, onClose)
    Spacer(Modifier.height(DiditDimensions.spacingXL))
    Row(
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp)
                .background(ThemeManager.surface2, RoundedCornerShape(DiditDimensions.radiusSmall)),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative: the title carries the meaning.
            Icon(painterResource(iconDrawable), contentDescription = null,
                modifier = Modifier.size(20.dp), tint = ThemeManager.primary)
        }
        if (sandboxBadge) FlowIconChip(stringResource(R.string.didit_sandbox_note_title))
    }
    Spacer(Modifier.height(DiditDimensions.spacingLG))
    Text(text = title, color = ThemeManager.primary, style = DiditTypography.title)
    Spacer(Modifier.height(DiditDimensions.spacingXL))
    if (note != null && emphasis == ContactFieldEmphasis.Banner) {
        ContactFieldNote(note, noteTone, banner = true)
        Spacer(Modifier.height(DiditDimensions.spacingLG))
    }
    body()
    if (fieldError != null) {
        ContactInlineError(fieldError.text(), Modifier.testTag(CONTACT_FIELD_ERROR_TAG))
    }
    if (note != null && emphasis == ContactFieldEmphasis.Note) {
        ContactFieldNote(note, noteTone, banner = false)
    }
}

/** A warning icon and [text] in the [tone]'s colour; on a tinted rounded panel when [banner]. */
@Composable
private fun ContactFieldNote(text: String, tone: ContactFieldNoteTone, banner: Boolean) {
    val ink = if (tone == ContactFieldNoteTone.ERROR) DiditColors.error else DiditColors.warning
    Row(
        modifier = if (banner) {
            Modifier.fillMaxWidth()
                .background(ink.copy(alpha = 0.1f), RoundedCornerShape(DiditDimensions.radiusMedium))
                .padding(DiditDimensions.spacingMD)
        } else {
            Modifier.padding(top = DiditDimensions.spacingSM)
        },
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Outlined.Warning, null, modifier = Modifier.padding(top = 3.dp).size(14.dp), tint = ink)
        Text(text = text, color = ink, style = DiditTypography.caption)
    }
}

/** A checked list of facts; a [ContactRowStyle.Value] row stands out in primary ink. */
@Composable
fun ContactFactRows(rows: List<ContactRowSpec>) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)) {
        for (row in rows) {
            val isValue = row.style == ContactRowStyle.Value
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Outlined.CheckCircle, null, modifier = Modifier.padding(top = 2.dp).size(16.dp),
                    tint = if (isValue) ThemeManager.accentText else ThemeManager.secondary)
                Text(
                    text = row.text,
                    color = if (isValue) ThemeManager.primary else ThemeManager.secondary,
                    style = if (isValue) DiditTypography.bodyMedium else DiditTypography.body,
                )
            }
        }
    }
}

/**
 * The email code entry: a [ContactCodeBlock] of [length] boxes (letters too when
 * [alphanumeric]) that holds the typed code and reports it through [onCodeChanged], the resend
 * lines ([countdown] seconds until [canResend]), a sandbox hint when [isSandbox] and a link back
 * to the address entry ([onEditAddress]). [error] shows the wrong-code line.
 */
@Composable
fun OtpCodeInput(
    length: Int,
    onCodeChanged: (String) -> Unit,
    isVerifying: Boolean,
    onComplete: (String) -> Unit,
    error: Boolean,
    onResend: () -> Unit,
    canResend: Boolean,
    countdown: Int,
    isSandbox: Boolean,
    onEditAddress: () -> Unit,
    alphanumeric: Boolean,
) {
    var code by rememberSaveable { mutableStateOf("") }
    val changeCode: (String) -> Unit = {
        code = it
        onCodeChanged(it)
    }
    ContactCodeBlock(
        code = code,
        onCodeChange = changeCode,
        codeLength = length,
        characters = alphanumeric,
        isEnabled = true,
        isChecking = isVerifying,
        isBusy = false,
        masked = false,
        isWrong = error,
        triesLeft = null,
        onComplete = onComplete,
    )
    if (isSandbox) ContactHint(stringResource(R.string.didit_sandbox_note_text))
    ContactResendLines(
        countdown = countdown.takeIf { it > 0 }?.let(ContactErrors::formatWait),
        secondsLeft = null,
        canResend = canResend && !isVerifying,
        // A new code starts from empty boxes.
        onResend = {
            changeCode("")
            onResend()
        },
        // Email has no other delivery channel, so this link is never shown.
        otherChannelLink = null,
        onOtherChannel = {},
    )
    Spacer(Modifier.height(DiditDimensions.spacingMD))
    ContactLinkLine(
        prefix = null,
        link = stringResource(R.string.didit_contact_use_different_address),
        enabled = !isVerifying,
        onClick = onEditAddress,
    )
}
