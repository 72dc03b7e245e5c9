/*
 * Renders the biometric processing consent step and submits the user's answer.
 * biometricConsentCopy builds every visible string from the session's biometricConsent block and
 * the theme's app name. BiometricConsentScreen owns the checkbox, in-flight and error state and
 * hands them to the stateless BiometricConsentContent, whose Agree callback calls submit. submit
 * sends the outcome with the copy's lines to BiometricConsent.submit, then routes the result to
 * onGiven, onEnded or an inline ConsentError. The agreed flag survives configuration changes, but
 * the busy and error state do not.
 */
package me.didit.sdk.features.consent.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.openInBrowser
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankScreenContainer
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.consent.BiometricConsent
import me.didit.sdk.features.consent.BiometricConsentBlock
import me.didit.sdk.features.consent.BiometricConsentResult
import me.didit.sdk.features.questionnaire.components.inputs.CheckboxIndicator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Biometric processing consent screen. A checkbox confirming the user read the disclosures
 * gates Agree; the privacy policy opens in the browser. The "given" outcome is submitted and
 * routed to [onGiven] or [onEnded]; on failure an inline error is shown.
 */
@Composable
fun BiometricConsentScreen(
    stepIndex: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    onGiven: () -> Unit,
    onEnded: (NextStepResponse) -> Unit,
) {
    // The context is captured here so the policy click handler can open the browser without
    // reading a composition local inside a lambda.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt on each recomposition from current session and theme data; this one object supplies
    // both the rendered text and copy.lines, which goes with the submission.
    val copy = biometricConsentCopy()
    // Saved across configuration changes.
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Holds the outcome string being submitted, or null when idle; it drives the Agree button's
    // loading flag and disables the checkbox row.
    var busyOutcome by remember { mutableStateOf<String?>(null) }
    // A string resource id for the inline error; null hides ConsentError entirely.
    var error by remember { mutableStateOf<Int?>(null) }

    // Ignores taps while a submission is in flight; on failure the screen stays and shows an
    // error so the user can try again.
    fun submit(outcome: String) {
        // Re-entry guard: a second tap while a request runs returns here without launching another
        // coroutine.
        if (busyOutcome != null) return
        // Set before launching, so a tap that lands before the coroutine starts is already
        // rejected by the guard above.
        busyOutcome = outcome
        // Clearing the previous error removes the message while the new request runs.
        error = null
        scope.launch {
            // Suspends until the result arrives; Given and Ended hand control to the caller, and
            // only Failed keeps the user on this screen.
            when (val result = BiometricConsent.submit(outcome, copy.lines)) {
                BiometricConsentResult.Given -> onGiven()
                is BiometricConsentResult.Ended -> onEnded(result.next)
                is BiometricConsentResult.Failed -> {
                    // The connection flag picks the message, e.g. connection true shows the
                    // connection-failed text, false the unknown-error text.
                    error = if (result.connection) {
                        R.string.didit_upload_error_connection_failed
                    } else {
                        R.string.didit_upload_error_unknown
                    }
                }
            }
            // Reached after every result, including after onGiven or onEnded have run. If the
            // scope is cancelled because the screen left composition, this line is skipped along
            // with the rest of the coroutine.
            busyOutcome = null
        }
    }

    // stepIndex is zero-based and the header is one-based, so stepIndex 0 with totalSteps 3 shows
    // step 1 of 3. Only the "given" outcome is ever submitted from this screen.
    BiometricConsentContent(
        copy = copy,
        agreed = agreed,
        busyOutcome = busyOutcome,
        error = error,
        currentStep = stepIndex + 1,
        totalSteps = totalSteps,
        onClose = onClose,
        onAgreedChange = { agreed = it },
        onAgree = { submit("given") },
        onOpenPolicy = {
            openInBrowser(
                context,
                BiometricConsent.policyUrl(),
                "BiometricConsent",
            )
        },
    )
}

/** The app name from the theme, else `session.biometricConsent.collectorName`, else null (fall back to generic copy). */
private fun consentAppName(): String? =
    ThemeManager.appName?.takeIf { it.isNotBlank() }
        ?: DiditSdk.sessionStepData?.biometricConsent?.collectorName?.takeIf { it.isNotBlank() }

/** `withName` with the app name, else `generic`. */
@Composable
private fun appString(@StringRes withName: Int, @StringRes generic: Int): String {
    // Resolved on each call, so a non-blank theme app name always wins over the session's
    // collector name.
    val name = consentAppName()
    // The withName resource receives the name as its format argument; the generic resource takes
    // none.
    return if (name != null) stringResource(withName, name) else stringResource(generic)
}

/** Retention period in months, spoken as whole years from 36 months up when it divides evenly by twelve; months otherwise, so 18 or 24 stay months. */
@Composable
private fun retentionTerm(months: Int): String =
    if (months >= 36 && months % 12 == 0) {
        // Examples: 36 gives 3 years and 48 gives 4 years; 24 and 30 fail the test and stay as
        // months.
        val years = months / 12
        // years is passed twice: once as the quantity that picks the plural form and once as the
        // format argument.
        pluralStringResource(R.plurals.didit_biometric_consent_years, years, years)
    } else {
        pluralStringResource(R.plurals.didit_biometric_consent_months, months, months)
    }

/** Build the consent copy from the server facts — what is collected, retention (months→human), app-specific who-receives language, policy. */
@Composable
fun biometricConsentCopy(
    block: BiometricConsentBlock? = DiditSdk.sessionStepData?.biometricConsent,
): BiometricConsentCopy {
    // `!= false` treats a missing block or a null flag as true, so unknown data yields the
    // document wording.
    val hasDocument = block?.hasDocument != false
    // Same rule: a null recordsLivenessVideo counts as recording video.
    val records = block?.recordsLivenessVideo != false
    // total collection retention (biometrics included); generic period when unknown.
    val months = block?.retentionMonths?.takeIf { it > 0 } ?: 12
    // Retention falls back to 12 months for a missing, zero or negative value; 12 is below 36, so
    // it reads as "12 months".
    return BiometricConsentCopy(
        title = stringResource(R.string.didit_biometric_consent_title),
        subtitle = appString(
            R.string.didit_biometric_consent_subtitle,
            R.string.didit_biometric_consent_subtitle_generic,
        ),
        points = listOf(
            BiometricConsentPoint(
                label = stringResource(R.string.didit_biometric_consent_what_label),
                text = stringResource(
                    when {
                        // Branch order matters: the combined case must come first, or the
                        // document-only branch would swallow it.
                        hasDocument && records -> R.string.didit_biometric_consent_what_document_video
                        hasDocument -> R.string.didit_biometric_consent_what_document
                        records -> R.string.didit_biometric_consent_what_video
                        else -> R.string.didit_biometric_consent_what_selfie
                    }
                ),
                icon = R.drawable.didit_ic_feature_liveness,
            ),
            BiometricConsentPoint(
                label = stringResource(R.string.didit_biometric_consent_why_label),
                text = stringResource(
                    if (hasDocument) {
                        // The purpose text depends only on hasDocument; video recording does not
                        // change it.
                        R.string.didit_biometric_consent_why_document
                    } else {
                        R.string.didit_biometric_consent_why_selfie
                    }
                ),
                icon = R.drawable.didit_ic_bank_shield_tick,
            ),
            BiometricConsentPoint(
                label = stringResource(R.string.didit_biometric_consent_retention_label),
                text = stringResource(
                    R.string.didit_biometric_consent_retention,
                    retentionTerm(months),
                ),
                icon = R.drawable.didit_ic_location_clock,
            ),
            BiometricConsentPoint(
                label = stringResource(R.string.didit_biometric_consent_sharing_label),
                text = appString(
                    R.string.didit_biometric_consent_sharing,
                    R.string.didit_biometric_consent_sharing_generic,
                ),
                icon = R.drawable.didit_ic_bank_lock,
            ),
        ),
        policy = stringResource(R.string.didit_biometric_consent_policy),
        checkbox = appString(
            R.string.didit_biometric_consent_checkbox,
            R.string.didit_biometric_consent_checkbox_generic,
        ),
        agree = stringResource(R.string.didit_biometric_consent_agree),
    )
}

/** Biometric consent layout: step header, disclosures, policy link, acknowledgement checkbox and agree button. */
@Composable
fun BiometricConsentContent(
    copy: BiometricConsentCopy,
    agreed: Boolean,
    busyOutcome: String?,
    error: Int?,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    onAgreedChange: (Boolean) -> Unit,
    onAgree: () -> Unit,
    onOpenPolicy: () -> Unit,
) {
    // The header and the column below share one container; the header shows the one-based step
    // number computed by the caller.
    BankScreenContainer {
        FeatureStepsHeader(
            step = currentStep,
            totalSteps = totalSteps,
            onClose = onClose,
        )

        // busyOutcome == "given" sets the button's loading flag only while the agree submission is
        // in flight, and agreed is handed to the button alongside it.
        BankColumnScreen(
            copy.title,
            copy.subtitle,
            null,
            listOf(BankButton(copy.agree, true, busyOutcome == "given", agreed, 0.4f, onAgree)),
        ) {
            Column(
                modifier = Modifier.padding(top = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // One icon-and-text row per disclosure, in the order biometricConsentCopy lists
                // them: what, why, retention, sharing.
                copy.points.forEach { point ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The icon is decorative (null contentDescription), so screen readers read
                        // only the text beside it.
                        Icon(
                            painter = painterResource(point.icon),
                            contentDescription = null,
                            tint = ThemeManager.primary,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .size(21.dp),
                        )
                        // Label and body go into one annotated string so they wrap as a single
                        // paragraph, with only the label bold and in the primary color.
                        Text(
                            text = buildAnnotatedString {
                                withStyle(
                                    SpanStyle(
                                        color = ThemeManager.primary,
                                        fontWeight = FontWeight.SemiBold,
                                    ),
                                ) {
                                    append(point.label)
                                }
                                // The explicit space separates the styled label from the plain
                                // body text.
                                append(" ")
                                append(point.text)
                            },
                            color = ThemeManager.surface1,
                            style = boardText(
                                size = 14.875.sp,
                                lineHeight = 21.25.sp,
                                letterSpacing = (-0.45).sp,
                            ),
                        )
                    }
                }
            }

            // Privacy policy link, opened in the browser.
            Text(
                text = copy.policy,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .heightIn(min = 44.dp)
                    .clickable(
                        role = Role.Button,
                        onClick = onOpenPolicy,
                    )
                    .padding(vertical = 11.dp),
                color = if (ThemeManager.isDark) ThemeManager.primary else ThemeManager.button1,
                style = boardText(
                    size = 14.875.sp,
                    lineHeight = 21.25.sp,
                    letterSpacing = (-0.45).sp,
                    weight = FontWeight.Medium,
                ).copy(textDecoration = TextDecoration.Underline),
            )

            // The whole row is toggleable, so tapping the text toggles the checkbox too; it is
            // disabled while a submission is running so the acknowledgement cannot change
            // mid-request.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .toggleable(
                        value = agreed,
                        enabled = busyOutcome == null,
                        role = Role.Checkbox,
                        onValueChange = onAgreedChange,
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // shared SDK checkbox indicator (22dp box / 6dp radius).
                CheckboxIndicator(agreed, 22.dp, 6.dp, ThemeManager.surface1)
                // The checkbox text carries no click handler of its own; taps reach the row's
                // toggleable modifier.
                Text(
                    text = copy.checkbox,
                    color = ThemeManager.primary,
                    style = boardText(
                        size = 14.875.sp,
                        lineHeight = 21.25.sp,
                        letterSpacing = (-0.45).sp,
                        weight = FontWeight.Medium,
                    ),
                )
            }

            // Appears below the checkbox only when the screen has set an error id.
            error?.let { message ->
                ConsentError(messageRes = message)
            }
        }
    }
}

/** Inline error, brought into view and announced politely by accessibility services when it appears. */
@Composable
internal fun ConsentError(@StringRes messageRes: Int) {
    // Remembered per ConsentError instance, so a fresh requester is created each time the error
    // re-enters composition.
    val requester = remember { BringIntoViewRequester() }
    // Keyed on messageRes: the message scrolls into view when it first appears and again if the id
    // changes, e.g. from the unknown-error text to the connection text.
    LaunchedEffect(messageRes) { requester.bringIntoView() }
    // The polite live region makes accessibility services announce the message without
    // interrupting current speech.
    Text(
        text = stringResource(id = messageRes),
        color = DiditColors.error,
        modifier = Modifier
            .bringIntoViewRequester(requester)
            .padding(top = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        style = boardText(size = 13.sp, lineHeight = 19.5.sp, letterSpacing = (-0.3).sp),
    )
}
