/*
 * Runs the location step of the verification flow and draws whichever location screen is current.
 * LocationStepView keeps a device, a LocationCoordinator and a one-slot permission holder in
 * retained state. It connects the device to the Android permission launcher and the current
 * activity, hands the host callbacks to the coordinator and forwards ON_RESUME to it. It then
 * collects the coordinator's screen, busy and error flows and passes them to
 * LocationScreenContent. That function is stateless: it maps each LocationScreen case to a
 * VfScreen, and the user's taps come back as lambdas that call share, retry, skip or continue on
 * the coordinator.
 */
package me.didit.sdk.features.location.ui

import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.findActivity
import me.didit.sdk.core.utils.openSystemSettings
import me.didit.sdk.features.location.AndroidLocationDevice
import me.didit.sdk.features.location.LocationCoordinator
import me.didit.sdk.features.location.LocationError
import me.didit.sdk.features.location.LocationScreen
import me.didit.sdk.features.location.formatDistance
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfChip
import me.didit.sdk.ui.components.VfHead
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.VfMark
import me.didit.sdk.ui.components.VfScreen
import me.didit.sdk.ui.components.VfSmall
import me.didit.sdk.ui.components.vfCompany
import me.didit.sdk.ui.components.vfJoinedWithOr
import me.didit.sdk.ui.flow.rememberRetained
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/** Height reserved for the step header. */
private val HEADER_HEIGHT = 52.dp

/**
 * Location step: wires a retained [LocationCoordinator] to the permission launcher, the lifecycle
 * and the host callbacks, and renders its state through [LocationScreenContent].
 */
@Composable
fun LocationStepView(
    totalSteps: Int,
    stepIndex: Int,
    onClose: (() -> Unit)?,
    onComplete: (SessionCurrentStep) -> Unit,
    onResponse: (NextStepResponse) -> Unit,
    onUnsupported: () -> Unit,
) {
    // Read on every composition, so the device activity, the settings shortcut and the time
    // formatting below all use the context of the current host.
    val context = LocalContext.current
    // Used only by the contact-support action on the OutsideArea screen.
    val openUri = LocalUriHandler.current

    // Device, coordinator and the pending permission prompt are kept by rememberRetained; the
    // coordinator runs on the retained scope it is handed.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // The device gets the application context. The current activity is attached on its own at each
    // composition below, so the retained device never holds the activity it was created with.
    val retained = rememberRetained(scope.coroutineContext) { retainedScope ->
        val device = AndroidLocationDevice(context.applicationContext)
        // The one-element array is a mutable slot shared by two parties: the permission prompt
        // lambda writes the pending deferred into it, and the launcher result callback reads and
        // clears it.
        Triple(device, LocationCoordinator(retainedScope, device), arrayOfNulls<CompletableDeferred<Map<String, Boolean>>>(1))
    }
    // Destructured on every composition; retained.value is the same Triple produced by the factory
    // above.
    val (device, coordinator, pendingPermission) = retained.value

    // The coordinator always calls the latest host callbacks.
    val currentOnComplete by rememberUpdatedState(onComplete)
    // Because these delegates always read the newest lambda, the callbacks set in the
    // LaunchedEffect do not need to be set again when the host passes new lambdas.
    val currentOnResponse by rememberUpdatedState(onResponse)
    // onUnsupported takes no argument and is forwarded as is.
    val currentOnUnsupported by rememberUpdatedState(onUnsupported)

    // Runtime permission prompt: the device suspends on a deferred that the launcher result
    // completes. The device seams are set during composition, before the coordinator starts.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        pendingPermission[0]?.complete(results)
        // Clearing the slot means a later result with no prompt waiting finds null and does
        // nothing.
        pendingPermission[0] = null
    }
    // Assigned again on every recomposition, so the device always points at whatever findActivity
    // returns for the present context.
    device.activity = findActivity(context)
    // The prompt stores a fresh deferred, launches the system dialog and suspends until the
    // launcher callback above completes it with the permission-to-granted map.
    device.permissionPrompt = { permissions ->
        val deferred = CompletableDeferred<Map<String, Boolean>>()
        pendingPermission[0] = deferred
        launcher.launch(permissions)
        deferred.await()
    }
    // Keyed on the retained coordinator, so the effect runs again only when this composable
    // re-enters composition, not on every recomposition.
    LaunchedEffect(coordinator) {
        // Each callback goes through the rememberUpdatedState delegate, so the coordinator reaches
        // the host lambda from the latest composition.
        coordinator.onComplete = { step -> currentOnComplete(step) }
        coordinator.onResponse = { response -> currentOnResponse(response) }
        coordinator.onUnsupported = { currentOnUnsupported() }
        // The start call is handed to retained.startOnce with a Unit key instead of being called
        // directly; the geolocation settings may be null and are passed on unchanged.
        retained.startOnce(Unit) { coordinator.start(DiditSdk.sessionStepData?.geolocation) }
    }
    // Forward ON_RESUME to the coordinator; the observer is removed on dispose.
    val lifecycleOwner = LocalLifecycleOwner.current
    // If the lifecycle owner changes, the old observer is removed before one is added to the new
    // owner.
    DisposableEffect(lifecycleOwner) {
        // Every other lifecycle event is ignored; a resume happens, for example, when the user
        // returns from the settings screen opened by onOpenSettings.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) coordinator.onResume() }
        // Registering happens inside the effect, so the matching removal in onDispose always runs
        // on the same owner.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Each of these three flows triggers a recomposition of LocationScreenContent when it emits.
    val screen by coordinator.screen.collectAsState()
    // busy sets the loading state of the primary actions and turns off the secondary ones.
    val busy by coordinator.busy.collectAsState()
    // A null error means no inline notice.
    val error by coordinator.error.collectAsState()

    // stepIndex counts from zero while the header counts from one; stepIndex 0 is shown as step 1
    // of totalSteps.
    LocationScreenContent(
        screen = screen,
        busy = busy,
        error = error,
        currentStep = stepIndex + 1,
        totalSteps = totalSteps,
        onClose = onClose,
        onShare = { coordinator.share() },
        onRetry = { coordinator.retry() },
        onSkip = { coordinator.skip() },
        onOpenSettings = { servicesOff ->
            if (servicesOff) {
                // Location services are off: open the location source settings.
                openSystemSettings(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            } else {
                // Used for permission denial, where the overload without an action is called.
                openSystemSettings(context)
            }
        },
        onContactSupport = { uri ->
            try {
                // Any exception thrown while opening the URI is caught and ignored, so the screen
                // stays as it is.
                openUri.openUri(uri)
            } catch (e: Exception) {
            }
        },
        onContinue = { coordinator.continueAfterVerified() },
    )
}

/**
 * Stateless renderer for a [LocationScreen] together with the live busy and error state.
 */
@Composable
internal fun LocationScreenContent(
    screen: LocationScreen,
    busy: Boolean,
    error: LocationError?,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    onShare: () -> Unit,
    onRetry: () -> Unit,
    onSkip: () -> Unit,
    onOpenSettings: (servicesOff: Boolean) -> Unit,
    onContactSupport: (String) -> Unit,
    onContinue: () -> Unit,
) {
    // The plain company name fills the descriptions; the form from vfCompany(true) is used inside
    // sentences such as the contact label and the outside-area note.
    val company = vfCompany()
    val companyInSentence = vfCompany(true)
    // Formatting locale comes from the active SDK configuration.
    val locale = DiditSdk.sdkLocale

    // Inline error notice shown on the screen.
    val diag = when (val e = error) {
        // A connection failure always shows the fixed upload-connection text, whatever screen is
        // active.
        LocationError.Connection -> stringResource(R.string.didit_upload_error_connection_failed)
        is LocationError.Server -> e.message ?: stringResource(R.string.didit_upload_error_unknown)
        // No error gives a null message, which makes errorRender null as well.
        null -> null
    }
    // The same renderer is passed as footerTop to every screen except the busy Loading screen,
    // which has no footer.
    val errorRender: (@Composable ColumnScope.() -> Unit)? = diag?.let { msg ->
        {
            // Centred full-width text in the danger colour, so it reads as a notice under the
            // actions.
            Text(
                text = msg,
                modifier = Modifier.fillMaxWidth(),
                color = FlowColors.current.dangerText,
                textAlign = TextAlign.Center,
                style = FlowType.small,
            )
        }
    }

    // Primary action; shows progress while busy.
    fun primary(label: String, onClick: () -> Unit) = VfAction(label = label, loading = busy, onClick = onClick)

    // The skip action is turned off while busy and becomes null when the screen disallows
    // skipping; each listOfNotNull below then drops it.
    val secondarySkip = VfAction(stringResource(R.string.didit_location_continue_without), FlowButtonKind.QUIET, !busy, onClick = onSkip)
        .takeIf { screen.canSkip }

    // Label resolved once and reused by every retry action.
    val tryAgain = stringResource(R.string.didit_location_try_again)

    // Step header, pinned to HEADER_HEIGHT.
    val header: @Composable () -> Unit = {
        Box(modifier = Modifier.height(HEADER_HEIGHT), contentAlignment = Alignment.TopStart) {
            // The header gets the one-based step index and the optional close callback; a null
            // onClose is passed straight through.
            FeatureStepsHeader(step = currentStep, totalSteps = totalSteps, onClose = onClose, modifier = Modifier.padding(start = 4.dp, top = 16.dp, end = 4.dp))
        }
    }

    // The tips are built once and reused by the Intro and both LowAccuracy layouts.
    val preciseTip: @Composable () -> Unit = {
        Text(stringResource(R.string.didit_location_tip_precise), style = FlowType.small)
    }
    val wifiTip: @Composable () -> Unit = {
        Text(stringResource(R.string.didit_location_tip_wifi), style = FlowType.small)
    }
    val windowTip: @Composable () -> Unit = {
        Text(stringResource(R.string.didit_location_tip_clear_window), style = FlowType.small)
    }

    // Exhaustive over LocationScreen; every branch reuses the header, the primary builder and the
    // error renderer.
    when (screen) {
        is LocationScreen.Intro -> VfScreen(
            header = header,
            actions = listOfNotNull(primary(stringResource(R.string.didit_location_share), onShare), secondarySkip),
            footerTop = errorRender,
            body = {
                VfMark(R.drawable.didit_ic_flow_map_pin, FlowMarkTone.INFO, size = 32.dp)
                VfHead(
                    title = stringResource(R.string.didit_location_intro_title),
                    description = stringResource(R.string.didit_location_intro_desc, company),
                )
                VfList(Modifier, true) {
                    // Intro lists the precise and Wi-Fi tips, then a verify step instead of the
                    // window tip.
                    row(preciseTip)
                    row(wifiTip)
                    row { Text(stringResource(R.string.didit_location_intro_step_verify), style = FlowType.small) }
                }
                VfSmall(stringResource(R.string.didit_location_intro_prompt))
            },
        )

        // Loading while busy shows only a spinner. When it is not busy it turns into a retry
        // screen, so the user is not left on a spinner with no action.
        LocationScreen.Loading -> if (busy) {
            VfScreen(
                header = header, actions = emptyList(),
                body = {
                    FlowSpinner()
                },
            )
        } else {
            // This layout has a retry action and the error notice, with a neutral pin icon as its
            // only body content.
            VfScreen(
                header = header,
                actions = listOf(primary(tryAgain, onRetry)),
                footerTop = errorRender,
                body = {
                    VfMark(R.drawable.didit_ic_flow_map_pin, FlowMarkTone.NEUTRAL)
                },
            )
        }

        is LocationScreen.Locating -> VfScreen(
            header = header,
            actions = emptyList(), footerTop = errorRender,
            body = {
                FlowSpinner(56.dp, 3.dp)
                VfHead(
                    title = stringResource(R.string.didit_location_locating_title),
                    description = stringResource(R.string.didit_location_locating_desc),
                )
                screen.accuracyM?.let { a ->
                    VfChip(text = stringResource(R.string.didit_location_locating_accuracy, formatDistance(a.toDouble(), screen.imperial, locale)))
                }
            },
        )

        is LocationScreen.LowAccuracy -> if (screen.noFix) {
            // No fix at all: retry plus optional skip, all three tips and a count of tries left.
            VfScreen(
                header = header,
                actions = listOfNotNull(primary(tryAgain, onRetry), secondarySkip),
                footerTop = errorRender,
                body = {
                    VfHead(
                        title = stringResource(R.string.didit_location_no_fix_title),
                        description = stringResource(R.string.didit_location_no_fix_desc),
                    )
                    VfList(Modifier, true) {
                        // Same three tips as the low-accuracy layout below.
                        row(preciseTip)
                        row(wifiTip)
                        row(windowTip)
                    }
                    val remaining = screen.maxAttempts - screen.attempt
                    if (remaining > 0) {
                        // The chip appears only while remaining is positive. With maxAttempts 3
                        // and attempt 1 it reads two tries left; with attempt 3 it is hidden.
                        VfChip(text = pluralStringResource(R.plurals.didit_vf_tries_left, remaining, remaining), icon = R.drawable.didit_ic_flow_rotate_cw)
                    }
                },
            )
        } else {
            // The required radius is always shown, converted to imperial or metric by the screen
            // flag.
            val needed = formatDistance(screen.requiredM.toDouble(), screen.imperial, locale)
            // The current accuracy is shown only when it is worse than required. With accuracy 85
            // and required 50 it is shown; with 40 or null, now stays null, the description uses
            // the unknown variant and the stat boxes are hidden.
            val now = screen.accuracyM?.takeIf { it > screen.requiredM }?.let { formatDistance(it, screen.imperial, locale) }
            // Retry is primary and skip is optional.
            VfScreen(
                header = header,
                actions = listOfNotNull(primary(tryAgain, onRetry), secondarySkip),
                footerTop = errorRender,
                body = {
                    VfHead(
                        title = stringResource(R.string.didit_location_low_accuracy_title),
                        description = if (now != null) stringResource(R.string.didit_location_low_accuracy_desc, now, company, needed)
                        else stringResource(R.string.didit_location_low_accuracy_desc_unknown, company, needed),
                    )
                    if (now != null) NowAndNeeded(now, needed)
                    VfList(Modifier, true) {
                        // All three tips are shown here, as in the no-fix layout.
                        row(preciseTip)
                        row(wifiTip)
                        row(windowTip)
                    }
                },
            )
        }

        is LocationScreen.AccessOff -> {
            // When the screen asks for settings, the button passes servicesOff on, so the host can
            // open the location-source page or the general settings page.
            val primaryAction = if (screen.openSettings) {
                primary(stringResource(R.string.didit_location_open_settings)) { onOpenSettings(screen.servicesOff) }
            } else {
                // Otherwise the primary button retries.
                primary(tryAgain, onRetry)
            }
            // The description and the numbered steps both switch on servicesOff.
            VfScreen(
                header = header,
                actions = listOfNotNull(primaryAction, secondarySkip),
                footerTop = errorRender,
                body = {
                    VfHead(
                        title = stringResource(R.string.didit_location_access_off_title),
                        description = stringResource(if (screen.servicesOff) R.string.didit_location_services_off_desc else R.string.didit_location_access_off_desc),
                    )
                    val steps = (if (screen.servicesOff) listOf(R.string.didit_location_services_step_1, R.string.didit_location_services_step_2)
                    else listOf(R.string.didit_location_access_step_1, R.string.didit_location_access_step_2)) +
                        R.string.didit_location_step_come_back
                    VfList {
                        // Numbers come from the list index. Two case-specific steps plus the
                        // come-back step give the rows 1, 2 and 3.
                        steps.forEachIndexed { i, res -> row { Text("${i + 1}. ${stringResource(res)}", style = FlowType.small) } }
                    }
                },
            )
        }

        is LocationScreen.OutsideArea -> {
            // Unnamed areas are dropped and duplicate names keep their first entry, so the areas
            // A, null, A, B become A, B.
            val areas = screen.areas.filter { it.displayName != null }.distinctBy { it.displayName }
            // The contact action exists only when a support URI is present, and it is turned off
            // while busy.
            val contact = screen.supportUri?.let { uri ->
                VfAction(stringResource(R.string.didit_location_contact_company, companyInSentence), FlowButtonKind.QUIET, !busy) { onContactSupport(uri) }
            }
            // The check-again action is primary, followed by contact and skip, each only when
            // present.
            VfScreen(
                header = header,
                actions = listOfNotNull(primary(stringResource(R.string.didit_location_check_again), onRetry), contact, secondarySkip),
                footerTop = errorRender,
                body = {
                    VfMark(R.drawable.didit_ic_flow_map_pin, FlowMarkTone.NEUTRAL)
                    VfHead(
                        title = stringResource(R.string.didit_location_outside_title),
                        description = if (areas.isEmpty()) stringResource(R.string.didit_location_outside_desc_no_areas, company)
                        else stringResource(R.string.didit_location_outside_desc, company, vfJoinedWithOr(areas.mapNotNull { it.displayName }) ?: ""),
                    )
                    screen.place?.displayName?.let { place -> VfList { row { Text(place, style = FlowType.small) } } }
                    if (areas.isNotEmpty()) {
                        // Each remaining area name is drawn as a rounded chip, and the chips wrap
                        // across lines.
                        DiditFlowRow(Modifier, 8.dp, 8.dp, true) {
                            // Every area here already has a name after the filter above, so none
                            // is skipped.
                            areas.forEach { area ->
                                area.displayName?.let { name ->
                                    Surface(shape = RoundedCornerShape(12.dp), color = FlowColors.current.backgroundMedium) {
                                        Text(
                                            text = name,
                                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                            color = FlowColors.current.foreground,
                                            style = FlowType.small,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    VfSmall(stringResource(R.string.didit_location_outside_note, companyInSentence))
                },
            )
        }

        is LocationScreen.Vpn -> VfScreen(
            header = header,
            actions = listOfNotNull(primary(tryAgain, onRetry), secondarySkip),
            footerTop = errorRender,
            body = {
                VfMark(R.drawable.didit_ic_flow_map_pin, FlowMarkTone.NEUTRAL)
                VfHead(
                    title = stringResource(R.string.didit_location_vpn_title),
                    description = stringResource(R.string.didit_location_vpn_desc),
                )
                VfList {
                    // The VPN instructions are three fixed, hand-numbered rows.
                    row { Text("1. ${stringResource(R.string.didit_location_vpn_step_1)}", style = FlowType.small) }
                    row { Text("2. ${stringResource(R.string.didit_location_vpn_step_2)}", style = FlowType.small) }
                    row { Text("3. ${stringResource(R.string.didit_location_vpn_step_3)}", style = FlowType.small) }
                }
            },
        )

        is LocationScreen.Verified -> {
            // Time of the check in the device's time format, recomputed only when the timestamp changes.
            val context = LocalContext.current
            // DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
            val checkedAt = remember(screen.checkedAtMillis) {
                DateFormat.getTimeFormat(context).format(Date(screen.checkedAtMillis))
            }
            // Continue is the only action; there is no skip once the location is verified.
            VfScreen(
                header = header,
                actions = listOf(primary(stringResource(R.string.didit_common_continue), onContinue)),
                footerTop = errorRender,
                body = {
                    VfMark(R.drawable.didit_ic_flow_check, FlowMarkTone.OK, size = 34.dp)
                    VfHead(
                        title = stringResource(R.string.didit_location_verified_title),
                        description = screen.place?.displayName?.let { stringResource(R.string.didit_location_verified_desc, it) },
                    )
                    VfSmall(
                        screen.accuracyM?.let { a ->
                            stringResource(R.string.didit_location_verified_meta, formatDistance(a, screen.imperial, locale), checkedAt)
                        } ?: stringResource(R.string.didit_location_checked_at, checkedAt),
                    )
                },
            )
        }
    }
}

/** Now / Needed stat boxes: current accuracy in the review colour, required accuracy in the success colour. */
@Composable
private fun NowAndNeeded(now: String, needed: String) {
    // At large font scales (≥ 1.5) the pair stacks full-width instead of sitting side by side.
    val stackPair = LocalDensity.current.fontScale >= 1.5f
    // The lambda takes the modifier so the same pair can be given equal weights in a row or full
    // width in a column.
    val statBoxes: @Composable (Modifier) -> Unit = { boxModifier ->
        StatBox(stringResource(R.string.didit_location_now), now, FlowColors.current.review, boxModifier)
        StatBox(stringResource(R.string.didit_location_needed), needed, FlowColors.current.success, boxModifier)
    }
    // At a font scale of 1.3 the boxes sit side by side, each half the width; at 1.5 or more they
    // stack.
    if (stackPair) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            statBoxes(Modifier.fillMaxWidth())
        }
    } else {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            statBoxes(Modifier.weight(1f))
        }
    }
}

/**
 * Border comes before padding, so the 12dp inset lies inside the rounded outline; letter spacing
 * is set to zero for the value.
 */
@Composable
private fun StatBox(label: String, value: String, valueColor: Color, modifier: Modifier) {
    // The same shape is used for the border outline.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier.border(1.dp, FlowColors.current.line, shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        VfLabel(label)
        // The value uses the colour passed in by NowAndNeeded: review for now, success for needed.
        Text(value, color = valueColor, style = FlowType.titleSmall.copy(letterSpacing = 0.sp))
    }
}
