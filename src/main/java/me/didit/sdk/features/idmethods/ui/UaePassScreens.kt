/*
 * Builds the Compose screens for the UAE PASS identity step: a pending screen shown while the
 * external app or browser flow runs, and a failure screen chosen by error kind. Both hand layout
 * to ProblemScreen, passing the caller's header slot, an icon mark and a list of actions. The
 * pending view adds a re-open link that appears after a delay, plus a note naming the company, or
 * a string resource when companyName() returns null. The two screens share no state.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.UaePass
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.ProblemScreen
import me.didit.sdk.ui.components.StepNote
import me.didit.sdk.ui.components.companyName
import me.didit.sdk.ui.theme.DiditTheme

// Screens for the UAE PASS method tile

@Composable
private fun uaePassCompany(): String =
    companyName() ?: stringResource(R.string.didit_idm_uae_pass_business_fallback)

/** Tertiary link — offer to (re)open the UAE PASS app/browser if nothing happened. */
@Composable
fun UaePassOpenAgainLink(onClick: () -> Unit) {
    SmallLink(
        stringResource(R.string.didit_idm_uae_pass_not_opened),
        stringResource(R.string.didit_idm_uae_pass_open_again),
        onClick
    )
}

/** The flow is in progress (UAE PASS app / browser), user comes back after. */
@Composable
fun UaePassOpeningView(header: @Composable () -> Unit, onOpenAgain: (() -> Unit)?) {
    // The "open again" link only appears after a short delay.
    var canOpenAgain by remember { mutableStateOf(false) }
    // Keyed on Unit, so recomposition does not restart the timer. If the view leaves composition,
    // both the coroutine and the remembered flag are dropped, so the wait starts over on return.
    LaunchedEffect(Unit) {
        // 5000 ms, so the link appears five seconds after the screen is first composed.
        delay(5000)
        canOpenAgain = true
    }
    // The actions list is empty, so the delayed link is the only interactive element here; with a
    // null onOpenAgain there is none.
    ProblemScreen(
        title = stringResource(R.string.didit_idm_uae_pass_opening_title),
        body = stringResource(R.string.didit_idm_uae_pass_opening_body),
        actions = emptyList(),
        header = header,
        mark = {
            // Calm pending indicator.
            Icon(
                painterResource(R.drawable.didit_ic_vf_info),
                null,
                tint = DiditTheme.colors.link,
                modifier = Modifier.size(32.dp)
            )
        },
        extra = {
            if (canOpenAgain && onOpenAgain != null) UaePassOpenAgainLink(onOpenAgain)
            StepNote(
                stringResource(R.string.didit_idm_uae_pass_opening_note, uaePassCompany()),
                iconRes = R.drawable.didit_ic_vf_info
            )
        }
    )
}

/**
 * Terminal failure. The UNVERIFIED case offers only the "use another method" escape when one
 * is available; otherwise "try again" is shown.
 */
@Composable
internal fun UaePassFailedView(
    kind: UaePass.ErrorKind,
    header: @Composable () -> Unit,
    onRetry: () -> Unit,
    onUseAnotherMethod: (() -> Unit)?
) {
    // Retry is built for every kind but is dropped in the UNVERIFIED case when another method
    // exists.
    val retry = ProblemAction(stringResource(R.string.didit_vf_try_again), ProblemActionStyle.PRIMARY, onClick = onRetry)
    // Null when the caller gives no alternative, which sends every kind to the else branch below.
    val another = onUseAnotherMethod?.let {
        ProblemAction(stringResource(R.string.didit_id_methods_use_another_method), ProblemActionStyle.GHOST, onClick = it)
    }
    // UNVERIFIED has no title; its explanation is carried in the body instead, while FAILED has a
    // title and no body.
    val title = when (kind) {
        UaePass.ErrorKind.CANCELLED -> stringResource(R.string.didit_idm_uae_pass_error_cancelled)
        UaePass.ErrorKind.FAILED -> stringResource(R.string.didit_idm_uae_pass_error_failed)
        UaePass.ErrorKind.UNVERIFIED -> null
    }
    val body = when (kind) {
        UaePass.ErrorKind.CANCELLED -> stringResource(R.string.didit_idm_retry_or_other_body)
        UaePass.ErrorKind.FAILED -> null
        UaePass.ErrorKind.UNVERIFIED ->
            stringResource(R.string.didit_idm_uae_pass_error_unverified, uaePassCompany())
    }
    // UNVERIFIED with a callback gives one primary "use another method" action. UNVERIFIED without
    // one gives just retry. CANCELLED with a callback gives retry first, then the ghost-styled
    // alternative.
    val actions = if (kind == UaePass.ErrorKind.UNVERIFIED && another != null) {
        // The escape becomes the primary action.
        listOf(another.copy(style = ProblemActionStyle.PRIMARY))
    } else {
        // listOfNotNull drops the alternative when it is null, and keeps retry first.
        listOfNotNull(retry, another)
    }
    ProblemScreen(
        title = title,
        body = body,
        actions = actions,
        header = header,
        mark = {
            // Error indicator.
            Icon(
                painterResource(R.drawable.didit_ic_verification_failed),
                null,
                tint = DiditTheme.colors.error,
                modifier = Modifier.size(32.dp)
            )
        }
    )
}
