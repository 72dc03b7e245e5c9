package me.didit.sdk.features.contact

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.BottomActionBarScreen
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.OTPCodeInput
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/* Shared phone/email contact-verification UI: heading and ledes, inline errors, the
 * country-mismatch notice, the code block, resend lines, hints and the problem screens.
 */

/** Stable test tags, shared by the rendering sites and the UI tests. */
const val CONTACT_WRONG_CODE_TAG = "contact_wrong_code"
const val CONTACT_CODE_CHECKING_TAG = "contact_code_checking"
const val CONTACT_FIELD_ERROR_TAG = "contact_field_error"
const val CONTACT_COUNTRY_NOTICE_TAG = "phone_country_mismatch_notice"

/** Resolves a [ContactFieldError] to its inline-error copy; [countryCode] fills the
 *  incomplete-phone message as "+<code>". */
@Composable
fun ContactFieldError.text(countryCode: String = ""): String = when (this) {
    // The country code is passed with a leading "+", so callers pass bare digits. With the default
    // empty value, the message shows just "+".
    ContactFieldError.PHONE_INCOMPLETE -> stringResource(R.string.didit_contact_phone_incomplete, "+${countryCode}")
    ContactFieldError.PHONE_VOIP -> stringResource(R.string.didit_contact_phone_voip)
    ContactFieldError.PHONE_TEMPORARY -> stringResource(R.string.didit_contact_phone_temporary)
    ContactFieldError.EMAIL_INVALID -> stringResource(R.string.didit_contact_email_invalid)
    ContactFieldError.EMAIL_WORK_ONLY -> stringResource(R.string.didit_contact_email_work_only)
    ContactFieldError.EMAIL_TEMPORARY -> stringResource(R.string.didit_contact_email_temporary)
    ContactFieldError.EMAIL_BOUNCES -> stringResource(R.string.didit_contact_email_bounces)
    ContactFieldError.EMAIL_BREACHED -> stringResource(R.string.didit_contact_email_breached)
}

/** The heading block: title followed by the [subtitle] slot, with spacing above and below. */
@Composable
fun ColumnScope.ContactHeading(title: String, subtitle: @Composable () -> Unit) {
    // As a ColumnScope extension, these spacers stack vertically in the caller's column, giving
    // the heading its own margins above and below.
    Spacer(Modifier.height(DiditDimensions.spacingXL))
    Text(
        text = title,
        color = ThemeManager.primary,
        style = DiditTypography.title,
    )
    Spacer(Modifier.height(DiditDimensions.spacingSM))
    // The caller-supplied lede goes between the title and the bottom spacing, e.g. ContactLede or
    // ContactSentToLede.
    subtitle()
    Spacer(Modifier.height(DiditDimensions.spacingXL))
}

/** Plain body lede. */
@Composable
fun ContactLede(text: String) {
    Text(text = text, color = ThemeManager.secondary, style = DiditTypography.body)
}

/** The sent-to lede: [destination] inside [sentTo] is highlighted in primary, followed
 *  by an accent "Change" link. The string is split around [destination]; when it is not
 *  found the text is shown as is. [onChange] null hides the link. */
@Composable
fun ContactSentToLede(sentTo: String, destination: String, onChange: (() -> Unit)?) {
    val changeLabel = stringResource(R.string.didit_contact_change)
    val idx = sentTo.indexOf(destination)
    val annotated = buildAnnotatedString {
        if (idx < 0) append(sentTo) else {
            append(sentTo.substring(0, idx))
            withStyle(SpanStyle(color = ThemeManager.primary)) { append(destination) }
            append(sentTo.substring(idx + destination.length))
        }
        if (onChange != null) {
            // The separating space is added only together with the link, so there is no trailing
            // space when onChange is null.
            append(" ")
            withStyle(SpanStyle(color = ThemeManager.accentText)) { append(changeLabel) }
        }
    }
    // The clickable modifier covers the whole lede, not just the "Change" span, so tapping the
    // address or the leading text also fires onChange. When onChange is null, the text is not
    // clickable at all.
    Text(
        text = annotated,
        modifier = if (onChange != null) Modifier.clickable(
            onClickLabel = changeLabel,
            role = Role.Button,
            onClick = onChange,
        ) else Modifier,
        color = ThemeManager.secondary,
        style = DiditTypography.body,
    )
}

/** Inline error under a field (or the OTP block): warning icon + caption. */
@Composable
fun ContactInlineError(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(top = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.Top,
    ) {
        // With Alignment.Top, the 3dp top padding drops the 14dp icon in line with the first
        // caption line, even when the error wraps.
        Icon(Icons.Outlined.Warning, null,
            modifier = Modifier.padding(top = 3.dp).size(14.dp), tint = DiditColors.error)
        Text(text = text, color = DiditColors.error, style = DiditTypography.caption)
    }
}

/** Country-mismatch notice for a phone number. "Use …" (only when [useLabel] != null)
 *  is the primary action and fires [onUse]; the keep link fires [onKeep]. Both are
 *  disabled while [useEnabled] is false. */
@Composable
fun ContactCountryNotice(
    countryName: String,
    useLabel: String?,
    typedNumber: String,
    useEnabled: Boolean,
    onUse: () -> Unit,
    onKeep: () -> Unit,
) {
    // Start-aligned so the notice text and the button read as one block.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = DiditDimensions.spacingSM)
            .testTag(CONTACT_COUNTRY_NOTICE_TAG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.Top,
        ) {
            // Same 3dp nudge as the inline error, keeping the info icon level with the first line
            // of the notice.
            Icon(Icons.Outlined.Info, null,
                modifier = Modifier.padding(top = 3.dp).size(14.dp), tint = ThemeManager.accentText)
            Text(text = stringResource(R.string.didit_contact_phone_country_mismatch, countryName),
                color = ThemeManager.primary, style = DiditTypography.caption)
        }
        // The primary offer; omitted when there is no correction label.
        if (useLabel != null) {
            PrimaryButton(
                text = stringResource(R.string.didit_contact_phone_country_mismatch_use, useLabel),
                onClick = onUse,
                modifier = Modifier.fillMaxWidth(),
                enabled = useEnabled,
            )
        }
        // Keep the typed number: a full-width, centered tap target at least 48dp high.
        Text(
            text = stringResource(R.string.didit_contact_phone_country_mismatch_keep, typedNumber),
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(enabled = useEnabled, role = Role.Button, onClick = onKeep)
                .wrapContentHeight(Alignment.CenterVertically),
            color = ThemeManager.accentText,
            textAlign = TextAlign.Center,
            style = DiditTypography.bodyMedium,
        )
    }
}

/** Inline "Checking code…" under the OTP block while verification is in flight:
 *  a small spinner next to secondary text. */
@Composable
fun ContactCodeChecking() {
    Row(
        modifier = Modifier.padding(top = DiditDimensions.spacingLG)
            .testTag(CONTACT_CODE_CHECKING_TAG),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = ThemeManager.secondary,
            strokeWidth = 2.dp,
            trackColor = ThemeManager.line,
        )
        Text(
            text = stringResource(R.string.didit_contact_checking_code),
            color = ThemeManager.secondary,
            style = DiditTypography.body,
        )
    }
}

/** The code block shared by the phone + email OTP screens: label + [OTPCodeInput] +
 *  either "Checking code…" ([isChecking]) or the wrong-code line with tries left ([isWrong]). */
@Composable
fun ContactCodeBlock(
    code: String,
    onCodeChange: (String) -> Unit,
    codeLength: Int,
    characters: Boolean,
    isEnabled: Boolean,
    isChecking: Boolean,
    isBusy: Boolean,
    masked: Boolean,
    isWrong: Boolean,
    triesLeft: Int?,
    useCallLabel: Boolean = false,
    onComplete: (String) -> Unit,
) {
    // codeLength is both the label's format argument and the box count below. The characters flag
    // switches the wording between characters and digits.
    val codeLabel = stringResource(
        if (characters) R.string.didit_contact_code_label_characters
        else R.string.didit_contact_code_label_digits,
        codeLength,
    )
    Text(text = codeLabel, color = ThemeManager.primary, style = DiditTypography.caption)
    Spacer(Modifier.height(DiditDimensions.spacingMD))
    // OTPCodeInput has no separate enabled flag: a disabled block and a check or resend in flight
    // both lock the boxes.
    OTPCodeInput(
        code = code,
        onCodeChange = onCodeChange,
        codeLength = codeLength,
        onCodeComplete = onComplete,
        alphanumeric = characters,
        masked = masked,
        label = codeLabel,
        shouldFocus = true,
        locked = !isEnabled || isChecking || isBusy,
    )
    // Checking takes precedence: when isChecking and isWrong are both true, only the spinner line
    // shows and the wrong-code error stays hidden.
    if (isChecking) {
        ContactCodeChecking()
    } else if (isWrong) {
        val errorText = stringResource(
            if (useCallLabel) R.string.didit_contact_wrong_code_call
            else R.string.didit_contact_wrong_code,
        )
        val tries = triesLeft
        // A null triesLeft drops the count, so the line reads just the error. Otherwise tries is
        // passed both as the plural quantity and as the format argument, e.g. 2 picks the "other"
        // form filled with 2, prefixed by one space.
        val triesLeftText = if (tries == null) null else
            " " + pluralStringResource(R.plurals.didit_tries_left, tries, tries)
        ContactInlineError(
            errorText + (triesLeftText ?: ""),
            // Test-tag the wrong-code line so tests can find it.
            Modifier.testTag(CONTACT_WRONG_CODE_TAG),
        )
    }
}

/** The resend countdown / resend link and the optional other-channel link.
 *  Renders nothing once [secondsLeft] is 0. */
@Composable
fun ContactResendLines(
    countdown: String?,
    secondsLeft: Int?,
    canResend: Boolean,
    onResend: () -> Unit,
    otherChannelLink: String?,
    onOtherChannel: () -> Unit,
    // TRUE in the voice-delivery (call) phone flow: the copy offers a call again
    // instead of a resend.
    isCallFlow: Boolean = false,
    // TRUE → the other-channel link is a call ("Get a call") and the "or" prefix is dropped.
    otherIsCall: Boolean = false,
) {
    val left = secondsLeft
    // Only an exact 0 hides the block. A null secondsLeft still renders it, and so does any other
    // value, so callers without a timer pass null rather than 0.
    if (left == 0) return
    // This spacer comes after the early return, so a hidden block leaves no gap in the caller's
    // column.
    Spacer(Modifier.height(DiditDimensions.spacingXL))
    val didNotGetIt = stringResource(
        if (isCallFlow) R.string.didit_contact_did_not_get_it_call
        else R.string.didit_contact_did_not_get_it,
    )
    // A non-null countdown shows passive text with no tap action. Only when countdown is null does
    // the tappable resend or call-again link appear, gated by canResend.
    if (countdown != null) {
        // The countdown inside the template is shown in semibold.
        val template = stringResource(
            if (isCallFlow) R.string.didit_phone_call_again_in
            else R.string.didit_phone_resend_in,
            countdown,
        )
        val annotated = buildAnnotatedString {
            // The "didn't get it" copy and one space always come before the template, whether or
            // not the countdown was found in it.
            append("$didNotGetIt ")
            // Same split as the sent-to lede. The first occurrence of countdown inside the
            // formatted template is made semibold. If the translation changes the countdown text
            // so it no longer matches, the template is shown unstyled.
            val idx = template.indexOf(countdown)
            if (idx < 0) append(template) else {
                append(template.substring(0, idx))
                withStyle(SpanStyle(
                    color = ThemeManager.secondary,
                    fontWeight = FontWeight.SemiBold,
                )) { append(countdown) }
                append(template.substring(idx + countdown.length))
            }
        }
        Text(text = annotated, color = ThemeManager.secondary, style = DiditTypography.caption)
    } else {
        ContactLinkLine(
            prefix = didNotGetIt,
            link = stringResource(
                if (isCallFlow) R.string.didit_phone_call_again
                else R.string.didit_phone_resend,
            ),
            enabled = canResend,
            onClick = onResend,
        )
    }
    // The other delivery channel, shown only when offered.
    if (otherChannelLink != null) {
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        ContactLinkLine(
            prefix = if (otherIsCall) null else stringResource(R.string.didit_contact_or),
            link = if (otherIsCall) stringResource(R.string.didit_contact_get_a_call)
                   else stringResource(R.string.didit_contact_get_it_on, otherChannelLink),
            enabled = canResend,
            onClick = onOtherChannel,
        )
    }
}

/** Prefix + an accent-colored actionable link (tap fires [onClick]). A null [prefix]
 *  renders the link alone. */
@Composable
fun ContactLinkLine(prefix: String?, link: String, enabled: Boolean, onClick: () -> Unit) {
    val annotated = buildAnnotatedString {
        if (prefix != null) append("$prefix ")
        withStyle(SpanStyle(color = ThemeManager.accentText)) { append(link) }
    }
    Text(
        text = annotated,
        modifier = Modifier.clickable(
            enabled = enabled,
            onClickLabel = link,
            role = Role.Button,
            onClick = onClick,
        ),
        color = ThemeManager.secondary,
        style = DiditTypography.caption,
    )
}

/** Secondary hint caption with an optional decorative leading [icon] drawable. */
@Composable
fun ContactHint(text: String, @DrawableRes icon: Int? = null) {
    // The leading spacer goes into the caller's layout, so the hint expects a vertical container
    // to get its top gap.
    Spacer(Modifier.height(DiditDimensions.spacingLG))
    Row(
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // Decorative (the hint text carries the meaning) → no content description.
            Icon(painterResource(icon), contentDescription = null,
                modifier = Modifier.size(16.dp), tint = ThemeManager.secondary)
        }
        Text(text = text, color = ThemeManager.secondary, style = DiditTypography.caption)
    }
}

/**
 * Dead-end problem screen: feature steps header, 56dp toned icon bubble, title +
 * body, optional "tried" card, a pinned primary (or secondary when
 * [actionIsPrimary] = false) action and an optional text action row.
 */
@Composable
fun ContactProblemScreen(
    currentStep: Int,
    totalSteps: Int,
    onBack: (() -> Unit)?,
    onClose: (() -> Unit)?,
    @DrawableRes icon: Int,
    tone: ContactProblemTone,
    title: String,
    body: String,
    /** Tried card (value, sublabel) — omitted when null. */
    tried: Pair<String, String>? = null,
    @DrawableRes triedIcon: Int? = null,
    onChange: (() -> Unit)? = null,
    actionText: String,
    actionIsPrimary: Boolean = true,
    onPrimary: () -> Unit,
    /** Optional text action row under the action. */
    textAction: String? = null,
    @DrawableRes textActionIcon: Int? = null,
    onTextAction: (() -> Unit)? = null,
    // Loading state of the primary action; the secondary action never spins.
    actionLoading: Boolean = false,
) {
    BottomActionBarScreen(
        true,
        {
            FeatureStepsHeader(currentStep, totalSteps, onBack, onClose)
            // The top spring weighs 1 against the bottom spring's 1.4, so free space splits
            // roughly 42% / 58%. For example, 240dp of slack puts 100dp above the group and 140dp
            // below.
            Spacer(Modifier.weight(1f))
            // Icon tint and bubble color per tone.
            val (fg, bg) = when (tone) {
                ContactProblemTone.CAMERA -> ThemeManager.cameraProblemColors
                // The bubble is the warning color at 14% alpha behind a full-strength warning
                // icon, so the icon stands out against its own tint.
                ContactProblemTone.WARNING -> DiditColors.warning to DiditColors.warning.copy(alpha = 0.14f)
                ContactProblemTone.NEUTRAL -> ThemeManager.secondary to ThemeManager.surface2
            }
            Box(
                modifier = Modifier.align(Alignment.CenterHorizontally).size(56.dp)
                    .background(bg, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative (the headline below carries the meaning) → no content description.
                Icon(painterResource(icon), contentDescription = null,
                    modifier = Modifier.size(24.dp), tint = fg)
            }
            Spacer(Modifier.height(DiditDimensions.spacingXL))
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
                style = DiditTypography.title,
            )
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = body,
                modifier = Modifier.fillMaxWidth(),
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                style = DiditTypography.body,
            )
            if (tried != null) {
                Spacer(Modifier.height(DiditDimensions.spacingXL))
                ContactTriedCard(
                    value = tried.first,
                    sublabel = tried.second,
                    icon = triedIcon,
                    onChange = onChange,
                )
            }
            // Weighted springs (1 above, 1.4 below) place the content group above the middle.
            Spacer(Modifier.weight(1.4f))
        },
    ) {
        // Only PrimaryButton receives actionLoading. A secondary action ignores the loading flag
        // and stays tappable.
        if (actionIsPrimary) {
            PrimaryButton(text = actionText, onClick = onPrimary, modifier = Modifier.fillMaxWidth(),
                loading = actionLoading)
        } else {
            SecondaryButton(text = actionText, onClick = onPrimary, modifier = Modifier.fillMaxWidth())
        }
        // The text action row needs both a label and a callback; if either is null, the row is
        // left out.
        if (textAction != null && onTextAction != null) {
            // Also at least 44dp high. The horizontal padding sits inside clickable, so it widens
            // the tap area.
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally).heightIn(min = 44.dp)
                    .clickable(role = Role.Button, onClick = onTextAction)
                    .padding(horizontal = DiditDimensions.spacingMD),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (textActionIcon != null) {
                    // Decorative leading icon (the link text carries the label).
                    Icon(painterResource(textActionIcon), contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = ThemeManager.primary)
                }
                Text(text = textAction, color = ThemeManager.primary, style = DiditTypography.bodyMedium)
            }
        }
    }
}

/** Bordered card: optional icon tile + value + sublabel + optional Change link. */
@Composable
private fun ContactTriedCard(value: String, sublabel: String, @DrawableRes icon: Int?, onChange: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, ThemeManager.line, RoundedCornerShape(DiditDimensions.radiusPanel))
            .padding(DiditDimensions.spacingLG),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(
                modifier = Modifier.size(40.dp)
                    .background(ThemeManager.surface2, RoundedCornerShape(DiditDimensions.radiusSmall)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(icon), contentDescription = null,
                    modifier = Modifier.size(20.dp), tint = ThemeManager.primary)
            }
            // The gap exists only with the icon tile, so without an icon the value starts flush
            // with the card padding.
            Spacer(Modifier.width(DiditDimensions.spacingMD))
        }
        // Vertical group: value → sublabel.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(text = value, color = ThemeManager.primary, style = DiditTypography.bodyMedium)
            Text(text = sublabel, color = ThemeManager.secondary, style = DiditTypography.caption)
        }
        if (onChange != null) {
            val changeLabel = stringResource(R.string.didit_contact_change)
            Text(
                text = changeLabel,
                modifier = Modifier.heightIn(min = 44.dp)
                    .clickable(role = Role.Button, onClick = onChange)
                    .padding(horizontal = DiditDimensions.spacingSM)
                    .align(Alignment.CenterVertically),
                color = ThemeManager.accentText,
                style = DiditTypography.caption,
            )
        }
    }
}

/** Too-many-attempts screen: [ContactProblemScreen] with a timer icon, neutral tone
 *  and a primary Continue action. */
@Composable
fun ContactExhaustedScreen(
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    loading: Boolean,
    onContinue: () -> Unit,
) {
    // No back action is passed to the header; only close, when given, leaves this screen.
    ContactProblemScreen(
        currentStep = currentStep,
        totalSteps = totalSteps,
        onBack = null,
        onClose = onClose,
        icon = R.drawable.didit_ic_tr_timer,
        tone = ContactProblemTone.NEUTRAL,
        title = stringResource(R.string.didit_contact_too_many_title),
        body = stringResource(R.string.didit_contact_too_many_body),
        actionText = stringResource(R.string.didit_common_continue),
        actionIsPrimary = true,
        onPrimary = onContinue,
        actionLoading = loading,
    )
}
