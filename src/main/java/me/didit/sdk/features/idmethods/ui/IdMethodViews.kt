/*
 * Holds the small shared pieces of the ID-method screens, which are a prompt-and-link line, a
 * large announced pick code and numbered instruction rows, along with the lookup flow's screens:
 * the step before the selfie, the selfie capture, the failed lookup and the screen shown when no
 * method is left. The views hold no flow state and report through callbacks. IdLookupSelfieScreen
 * is the one that reaches the system: it checks the camera permission on each tap, asks for it
 * when missing, then launches a one-shot camera and passes the encoded photo on. Action lists are
 * built with listOfNotNull, so a null callback simply drops its button, and the primary style
 * moves to an exit action whenever no retry is offered.
 */
package me.didit.sdk.features.idmethods.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.LookupOutcome
import me.didit.sdk.features.idmethods.SelfieEncoder
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowScaffold
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.ProblemActions
import me.didit.sdk.ui.components.ProblemMark
import me.didit.sdk.ui.components.ProblemScreen
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepScreen
import me.didit.sdk.ui.components.sessionReference
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/** A quiet prompt followed by a tappable link, centred on one line. */
@Composable
internal fun SmallLink(prompt: String, link: String, onClick: () -> Unit) {
    // The link's 12dp vertical padding gives it a tap area taller than its text, and the 4dp
    // horizontal padding keeps it apart from the prompt.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(prompt, style = FlowType.small, color = FlowColors.current.textSubtle)
        Text(
            link,
            style = FlowType.small.copy(fontWeight = FontWeight.Medium),
            color = FlowColors.current.accent,
            modifier = Modifier
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 12.dp),
        )
    }
}

/** The code the holder picks in their wallet app, large and announced when it appears. */
@Composable
internal fun PickCode(code: String) {
    // The polite live region makes accessibility services announce the code when it appears or
    // changes, without cutting off speech already in progress; the 6sp letter spacing spreads the
    // characters out so the code is easy to read and compare.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, FlowColors.current.line, shape)
            .background(FlowColors.current.surface, shape)
            .padding(vertical = 20.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.Center,
    ) {
        Text(code, style = FlowType.title.copy(letterSpacing = 6.sp), color = FlowColors.current.heading)
    }
}

/** One numbered instruction: a round step number, a title and its detail line. */
@Composable
internal fun NumberedRow(number: Int, title: String, detail: String) {
    // mergeDescendants makes the number, title and detail a single accessibility item, so they are
    // read out together.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(24.dp).background(FlowColors.current.surface3, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("$number", style = FlowType.small, color = FlowColors.current.heading)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = FlowType.rowTitle, color = FlowColors.current.heading)
            Text(detail, style = FlowType.rowText, color = FlowColors.current.textSubtle)
        }
    }
}

/** Between the lookup form and the selfie: says a selfie comes next. */
@Composable
internal fun LookupSelfieNextView(
    header: @Composable () -> Unit,
    onNext: () -> Unit,
    row: IdMethodCountryRow?,
) {
    // Continue is the only action, with no footer or alternative method offered at this point.
    StepScreen(
        header = header,
        actions = listOf(ProblemAction(stringResource(R.string.didit_common_continue), ProblemActionStyle.PRIMARY, onClick = onNext)),
    ) {
        StepHead(stringResource(R.string.didit_idm_selfie_next_title), stringResource(R.string.didit_idm_selfie_next_body))
        MethodCountryRow(row)
    }
}

/**
 * The lookup selfie: the system camera takes one photo, which is encoded by [SelfieEncoder] and
 * handed to [onSelfieCaptured]. The camera permission is asked for first when not yet granted.
 */
@Composable
internal fun IdLookupSelfieScreen(
    isSubmitting: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onSelfieCaptured: (String) -> Unit,
    onBack: () -> Unit,
    footerAction: (() -> Unit)?,
    modifier: Modifier = Modifier,
    row: IdMethodCountryRow? = null,
) {
    val context = LocalContext.current
    // A dismissed camera returns no bitmap, and nothing is submitted.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { onSelfieCaptured(SelfieEncoder.encode(it)) }
    }
    // A granted request opens the camera straight away, while a refusal launches nothing, so the
    // take button is the way to ask again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null)
    }
    // The permission is checked at tap time rather than when the screen is composed, so a grant
    // made elsewhere in the meantime is seen. TakePicturePreview takes no input, which is why
    // launch gets null.
    val takeSelfie = {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (granted) camera.launch(null) else permission.launch(Manifest.permission.CAMERA)
    }
    // While submitting, both buttons are disabled and the take button shows its loading state; the
    // other-method button exists only when footerAction is given.
    val actions = listOfNotNull(
        ProblemAction(stringResource(R.string.didit_idm_selfie_take), ProblemActionStyle.PRIMARY, loading = isSubmitting, enabled = !isSubmitting, onClick = takeSelfie),
        footerAction?.let {
            ProblemAction(stringResource(R.string.didit_id_methods_use_another_method), ProblemActionStyle.GHOST, enabled = !isSubmitting, onClick = it)
        },
    )
    // currentFeatureIndex counts from zero, so index 0 of 3 features shows as step 1 of 3.
    FlowScaffold(
        modifier = modifier,
        header = { FeatureStepsHeader(step = currentFeatureIndex + 1, totalSteps = totalFeatures, onBack = onBack, onClose = onClose) },
        content = {
            StepHead(stringResource(R.string.didit_idm_selfie_title), stringResource(R.string.didit_idm_selfie_body))
            MethodCountryRow(row)
        },
        actions = { ProblemActions(actions) },
    )
}

/**
 * A lookup that did not match, or a registry that did not answer: try again while allowed (with
 * the tries left), or leave for a document or another method.
 */
@Composable
internal fun LookupFailedView(
    failure: LookupOutcome,
    attemptsRemaining: Int,
    canTryAgain: Boolean,
    header: @Composable () -> Unit,
    onTryAgain: () -> Unit,
    onUseDocument: (() -> Unit)?,
    onUseAnotherMethod: (() -> Unit)?,
) {
    // Only PROVIDER_ERROR counts as the registry being unavailable, which brings its own title and
    // body and the REVIEW tone; every other outcome uses the failed-match texts and DANGER.
    val unavailable = failure == LookupOutcome.PROVIDER_ERROR
    // Without a retry, the way out becomes the primary action.
    val exitStyle = if (canTryAgain) ProblemActionStyle.GHOST else ProblemActionStyle.PRIMARY
    // Try again appears only when canTryAgain, and the document and other-method buttons only when
    // their callbacks are given, so the list can end up empty. The tries-left count shows only
    // when a retry is allowed and some remain: with canTryAgain and 2 remaining it shows 2, while
    // with 0 remaining it shows nothing.
    ProblemScreen(
        title = stringResource(if (unavailable) R.string.didit_idm_lookup_unavailable_title else R.string.didit_idm_lookup_failed_title),
        body = stringResource(if (unavailable) R.string.didit_idm_lookup_unavailable_body else R.string.didit_idm_lookup_failed_body),
        actions = listOfNotNull(
            if (canTryAgain) ProblemAction(stringResource(R.string.didit_vf_try_again), ProblemActionStyle.PRIMARY, onClick = onTryAgain) else null,
            onUseDocument?.let { ProblemAction(stringResource(R.string.didit_idm_scan_document_instead), exitStyle, onClick = it) },
            onUseAnotherMethod?.let { ProblemAction(stringResource(R.string.didit_id_methods_use_another_method), exitStyle, onClick = it) },
        ),
        header = header,
        mark = { ProblemMark(R.drawable.didit_ic_vf_alert, if (unavailable) ProblemTone.REVIEW else ProblemTone.DANGER) },
        triesLeft = attemptsRemaining.takeIf { canTryAgain && it > 0 },
    )
}

/** No method is left to verify with: another method when one exists, else close. */
@Composable
internal fun NoWayLeftView(
    header: @Composable () -> Unit,
    alternativeAction: (() -> Unit)?,
    onClose: () -> Unit,
    wallet: String?,
    isGoogleWallet: Boolean,
) {
    // Google Wallet takes precedence over a named wallet, a named wallet goes into its own
    // template, and the generic body is used only when neither applies.
    val body = when {
        isGoogleWallet -> stringResource(R.string.didit_idm_no_way_left_google_body)
        wallet != null -> stringResource(R.string.didit_idm_no_way_left_wallet_body, wallet)
        else -> stringResource(R.string.didit_idm_no_way_left_body)
    }
    // When an alternative exists it is the primary button and close becomes ghost; without one,
    // close is the only button and is primary. The session reference is shown beneath.
    ProblemScreen(
        title = stringResource(R.string.didit_idm_no_way_left_title),
        body = body,
        actions = listOfNotNull(
            alternativeAction?.let { ProblemAction(stringResource(R.string.didit_id_methods_use_another_method), ProblemActionStyle.PRIMARY, onClick = it) },
            ProblemAction(
                stringResource(R.string.didit_common_close),
                if (alternativeAction == null) ProblemActionStyle.PRIMARY else ProblemActionStyle.GHOST,
                onClick = onClose,
            ),
        ),
        header = header,
        mark = { ProblemMark(R.drawable.didit_ic_verification_failed, ProblemTone.DANGER) },
        reference = sessionReference(),
    )
}
