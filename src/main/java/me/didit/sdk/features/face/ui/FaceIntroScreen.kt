/*
 * Renders the selfie intro step and starts the next phase when the user taps Continue. Active
 * liveness checks whether a camera is available and whether CAMERA is granted; a missing camera or
 * a refused permission swaps the whole screen for a camera-problem card. Passive and flashing
 * modes call onContinue instead. Error keys from the coordinator become a timed toast through two
 * chained effects. isLoading disables Continue and pauses the loop, and it is cleared by an error,
 * a permission refusal, the coordinator's in-progress flag turning false or its web-view-ready
 * flag turning true. FittedLoopColumn is a custom Layout that shrinks the how-to loop so the
 * title, chips and tips fit the visible height.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.openSystemSettings
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.FacePassiveEvents
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.CameraCard
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.HowTo
import me.didit.sdk.ui.components.HowToLoop
import me.didit.sdk.ui.components.NoCameraState
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.scrollFadingEdge
import me.didit.sdk.ui.flow.rememberRetained
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Minimum height the fitted loop never collapses below. */
val MIN_LOOP_HEIGHT = 160.dp

/** Gap between the loop and the content shown under it. */
private val UNDER_LOOP_SPACING = 12.dp

/** The four flash colours with their name resources. */
private val FLASH_COLOURS = listOf(
    Color(0xFFFF4D4D) to R.string.didit_face_intro_flash_colour_red,
    Color(0xFF2567FF) to R.string.didit_face_intro_flash_colour_blue,
    Color(0xFF33C46B) to R.string.didit_face_intro_flash_colour_green,
    Color.White to R.string.didit_face_intro_flash_colour_white,
)

/**
 * Intro screen shown before the selfie camera opens.
 *
 * Shows a camera-problem screen instead when no camera is available or the
 * CAMERA permission was denied.
 *
 * @param coordinator The `FaceCoordinator` driving this step.
 * @param currentFeatureIndex 0-based feature position, drives the feature step label.
 * @param totalFeatures Total feature count, drives the feature step label.
 * @param onClose Invoked from the header's close button.
 * @param onContinue Invoked on Continue when the step is not active liveness.
 */
@Composable
internal fun FaceIntroScreen(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onContinue: () -> Unit,
) {
    val context = LocalContext.current
    // Holds a raw key or text from the coordinator, or null when no toast is pending.
    val errorToastMessage by coordinator.errorToastMessage.collectAsState()
    val scope = rememberCoroutineScope()

    // This is plain remember, so it is lost on a configuration change. It is reset by the effects
    // at the end of the function, by the error-toast effect and by a permission refusal.
    var isLoading by remember { mutableStateOf(false) }

    // The mode is read once per coordinator instance. Later changes inside the coordinator do not
    // re-pick the mode unless the coordinator object itself changes.
    val mode = remember(coordinator) { coordinator.introMode() }

    // This is saveable, so the access-needed card survives a configuration change.
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    // The NoCameraState object is retained and changed in place (isShown) by startActiveLiveness.
    // It is replaced with a fresh NoCameraState(false) when the user goes back.
    var noCamera by rememberRetained { mutableStateOf(NoCameraState(false)) }.value

    val continueText = stringResource(
        if (mode == SelfieIntroMode.FLASHING) R.string.didit_face_intro_start
        else R.string.didit_face_intro_continue,
    )

    // The result is reported to EventService either way. When the permission is granted but the
    // step is not active liveness, neither branch runs, so nothing else changes.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        EventService.cameraPermission(granted, SessionEventStep.FACE_INTRO)
        if (granted && coordinator.isActiveLiveness) {
            permissionDenied = false
            coordinator.startActiveLiveness()
        } else if (!granted) {
            isLoading = false
            permissionDenied = true
        }
    }

    var showErrorToast by remember { mutableStateOf(false) }
    var toastText by remember { mutableStateOf("") }
    var toastCount by remember { mutableIntStateOf(0) }

    // Known keys map to localized strings, and any other value is shown verbatim. Clearing on the
    // coordinator re-keys this effect with null, which returns early. So the toast is triggered
    // through toastCount, not through this key.
    LaunchedEffect(errorToastMessage) {
        val message = errorToastMessage ?: return@LaunchedEffect
        toastText = when (message) {
            "face_upload_error" -> context.getString(R.string.didit_face_upload_error)
            "face_liveness_timeout" -> context.getString(R.string.didit_face_liveness_timeout)
            "face_verification_cancelled" -> context.getString(R.string.didit_face_verification_cancelled)
            else -> message
        }
        // The message is cleared on the coordinator, which also releases the disabled Continue
        // button. That changes this effect's key, so the toast is shown by the effect below.
        coordinator.clearErrorToast()
        isLoading = false
        // Each error bumps the counter, so two identical messages in a row still show the toast
        // twice.
        toastCount++
    }
    // Keyed on the counter, a new error cancels a running cycle and restarts it. The toast appears
    // after 100 ms and hides 2.8 s later. The value 0 is the initial state, and it must not show
    // an empty toast.
    LaunchedEffect(toastCount) {
        if (toastCount == 0) return@LaunchedEffect
        delay(100)
        showErrorToast = true
        delay(2_800)
        showErrorToast = false
    }

    /**
     * Starts the active liveness phase: shows the no-camera card when the device has
     * no usable camera, starts right away when CAMERA is granted, otherwise asks for it.
     */
    fun startActiveLiveness() {
        // The camera check comes first, so a device without a camera never gets a permission
        // prompt. isLoading is cleared here because the problem card replaces the spinner.
        if (CameraManager.isCameraUnavailable(context)) {
            isLoading = false
            noCamera.isShown = true
        } else if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            permissionDenied = false
            coordinator.startActiveLiveness()
        } else {
            // The launcher callback finishes the flow: it starts liveness when the permission is
            // granted, or sets permissionDenied when it is refused.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // The early return below replaces the whole intro, including the effects at the end of this
    // function. Those effects are not composed while the card shows. The no-camera card takes
    // priority when both flags are set.
    if (noCamera.isShown || permissionDenied) {
        val card = when {
            noCamera.isShown -> CameraCard.NO_CAMERA
            else -> CameraCard.ACCESS_NEEDED
        }
        SelfieCameraProblemScreen(
            card = card,
            currentFeatureIndex = currentFeatureIndex + 1,
            totalFeatures = totalFeatures,
            onRetry = {
                when {
                    // With the camera present, the card is the access-needed one, so Retry asks
                    // for CAMERA again.
                    !noCamera.isShown -> permissionLauncher.launch(
                        Manifest.permission.CAMERA,
                    )
                    // startActiveLiveness runs again only when noCamera.retry reports success. It
                    // may then reach the permission request or show the card again.
                    noCamera.retry(context) -> {
                        isLoading = true
                        startActiveLiveness()
                    }
                }
            },
            onOpenSettings = { openSystemSettings(context) },
            onBack = {
                noCamera = NoCameraState(false)
                permissionDenied = false
            },
            forGoodAndAll = noCamera.retries > 0,
        )
        // Skips the normal layout while a camera-problem card is up.
        return
    }

    ScreenContainer {
        FeatureStepsHeader(
            step = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose,
        )
        AnimatedVisibility(
            visible = showErrorToast,
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            Text(
                text = toastText,
                style = DiditTypography.caption,
                color = ThemeManager.primary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG),
            )
        }
        val tipsScroll = rememberScrollState()
        // Weight 1 gives this box the height left between the header and the button column. Its
        // maxHeight becomes the viewport for the loop fit, because the scrolled column inside it
        // sees unbounded height.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .scrollFadingEdge(ThemeManager.background, tipsScroll),
        ) {
            FittedLoopColumn(
                viewportHeight = constraints.maxHeight,
                board = mode.boardLoopHeight,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(tipsScroll)
                    .padding(DiditDimensions.spacingLG),
                title = { TitleSection(mode, showDescription = coordinator.isActiveLiveness) },
                loop = {
                    if (mode == SelfieIntroMode.FLASHING) {
                        // The loop's autoplay is turned off while Continue is loading.
                        FlashIntroLoop(play = !isLoading)
                    } else {
                        SelfieIntroLoop(mode = mode, play = !isLoading)
                    }
                },
                underLoop = if (mode == SelfieIntroMode.FLASHING) {
                    { FlashColourChips() }
                } else {
                    // With null, FittedLoopColumn keeps an empty slot and also drops the extra gap
                    // under the loop.
                    null
                },
                tips = { TipsSection(mode) },
            )
        }

        Column(
            modifier = Modifier.padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            ButtonSeparator()
            // The early return in onClick guards against a second tap landing before recomposition
            // disables the button.
            PrimaryButton(
                text = continueText,
                enabled = !isLoading,
                loading = isLoading,
                onClick = {
                    if (isLoading) return@PrimaryButton
                    isLoading = true
                    FacePassiveEvents.introContinueClicked(continueText)

                    if (coordinator.isActiveLiveness) {
                        // isLoading stays true until a permission refusal, no-camera, an error
                        // toast or one of the coordinator flags below clears it.
                        startActiveLiveness()
                    } else {
                        // Passive / Flashing: Continue advances the step.
                        scope.launch { onContinue() }
                    }
                },
            )

            // For passive and flashing modes, onContinue is posted to the composition's coroutine
            // scope, not called inside the click handler.
            PoweredByView()
        }
    }

    // The effect is keyed on the collected value, so it re-runs on each change and on first
    // composition. It clears loading whenever liveness is not in progress, for example when it
    // ends or aborts.
    val activeLivenessInProgress = coordinator.isActiveLivenessInProgress.collectAsState().value
    LaunchedEffect(activeLivenessInProgress) {
        if (!coordinator.isActiveLivenessInProgress.value) {
            isLoading = false
        }
    }

    // Once the coordinator reports the web view ready, the spinner is cleared, so a return to this
    // screen does not leave Continue stuck.
    val webViewReady = coordinator.isWebViewReady.collectAsState().value
    LaunchedEffect(webViewReady) {
        if (coordinator.isWebViewReady.value) {
            isLoading = false
        }
    }
}

/**
 * The order of the checks sets priority. FACE_MATCH wins over a flashing method, and flashing wins
 * over AGE_ESTIMATION. For example, step AGE_ESTIMATION with method FLASHING gives FLASHING, and
 * two nulls give SELFIE.
 */
internal fun selfieIntroMode(step: SessionCurrentStep?, method: LivenessMethod?): SelfieIntroMode = when {
    step == SessionCurrentStep.FACE_MATCH -> SelfieIntroMode.MATCH
    method == LivenessMethod.FLASHING -> SelfieIntroMode.FLASHING
    step == SessionCurrentStep.AGE_ESTIMATION -> SelfieIntroMode.AGE
    else -> SelfieIntroMode.SELFIE
}

/** Board height of the loop asset behind this intro mode. */
internal val SelfieIntroMode.boardLoopHeight: Dp
    get() = when (this) {
        // Flashing uses the selfie loop's board height even though it plays the flash loop.
        SelfieIntroMode.SELFIE, SelfieIntroMode.FLASHING -> SelfieLoop.SELFIE.boxHeightDp.dp

        SelfieIntroMode.AGE -> SelfieLoop.AGE.boxHeightDp.dp

        SelfieIntroMode.MATCH -> SelfieLoop.MATCH.boxHeightDp.dp
    }

/**
 * Height left for the loop once [rest] is taken from [viewport], kept between
 * [MIN_LOOP_HEIGHT] and the [board]'s own height.
 */
fun fittedLoopHeight(board: Dp, viewport: Dp, rest: Dp): Dp =
    (viewport - rest).coerceIn(MIN_LOOP_HEIGHT, board)

/**
 * Column of [title], [loop], [underLoop] and [tips] in which every section but the loop
 * keeps its natural height and the loop is sized to what remains of [viewportHeight]
 * (see [fittedLoopHeight]). An unbounded [viewportHeight] gives the loop the [board] height.
 */
@Composable
fun FittedLoopColumn(
    viewportHeight: Int,
    board: Dp,
    modifier: Modifier,
    title: @Composable () -> Unit,
    loop: @Composable () -> Unit,
    underLoop: (@Composable () -> Unit)?,
    tips: @Composable () -> Unit,
) {
    val padding = DiditDimensions.spacingLG
    // A null underLoop is replaced with an empty slot, so the slot indices 0 to 3 used below stay
    // fixed.
    Layout(
        contents = listOf<@Composable () -> Unit>(title, loop, underLoop ?: {}, tips),
        modifier = modifier,
    ) { slots, constraints ->
        val titleMeasurables = slots[0]
        val loopMeasurables = slots[1]
        val underMeasurables = slots[2]
        val tipsMeasurables = slots[3]
        // These gaps must match the gaps list used for placement. Otherwise the fitted height and
        // the drawn height would differ.
        val sectionGap = DiditDimensions.spacingXL.roundToPx()
        val underGap = if (underLoop != null) UNDER_LOOP_SPACING.roundToPx() else 0
        // Only maxWidth is set here, with minWidth 0 and unbounded height. Each fixed section
        // therefore measures at its natural height inside the scroll.
        val fixedConstraints = Constraints(maxWidth = constraints.maxWidth)
        val titlePlaceables = titleMeasurables.map { it.measure(fixedConstraints) }
        val underPlaceables = underMeasurables.map { it.measure(fixedConstraints) }
        val tipsPlaceables = tipsMeasurables.map { it.measure(fixedConstraints) }
        // Outer padding on both sides plus the gaps between the sections.
        val reserved = padding.roundToPx() * 2 + sectionGap * 2 + underGap
        val fixedHeight = (titlePlaceables + underPlaceables + tipsPlaceables).sumOf { it.height }
        val loopHeight = (
            if (viewportHeight == Int.MAX_VALUE) {
                board
            } else {
                // The loop gets whatever height the other sections leave. For example, with a
                // viewport of 700 dp, 400 dp used elsewhere and a 360 dp board, the result is 300
                // dp. With 600 dp used elsewhere, 100 dp is raised to 160 dp and the column
                // scrolls.
                fittedLoopHeight(board, viewportHeight.toDp(), (reserved + fixedHeight).toDp())
            }
            ).roundToPx()
        val loopPlaceables = loopMeasurables.map {
            // Fixing minHeight and maxHeight forces the loop to exactly the fitted height,
            // whatever size it would choose.
            it.measure(fixedConstraints.copy(minHeight = loopHeight, maxHeight = loopHeight))
        }
        val rows = listOf(titlePlaceables, loopPlaceables, underPlaceables, tipsPlaceables)
        // Gap placed after each row.
        val gaps = listOf(sectionGap, underGap, sectionGap, 0)
        val width = rows.flatten().maxOfOrNull { it.width } ?: 0
        // The last gap is dropped because nothing follows the tips. The height is the sum of all
        // rows plus the three inner gaps.
        val height = gaps.dropLast(1).sum() + rows.sumOf { row -> row.sumOf { it.height } }
        layout(width, height) {
            var y = 0
            rows.forEachIndexed { index, row ->
                row.forEach { placeable ->
                    placeable.placeRelative(0, y)
                    y += placeable.height
                }
                // Each slot's placeables stack vertically at x 0, and the gap follows the whole
                // row.
                y += gaps[index]
            }
        }
    }
}

/** App name from the theme, or null when unset or blank. */
internal fun introAppName(): String? {
    // Blank or unset app names both give null, so the match lede falls back to the generic string.
    val appName = ThemeManager.appName
    return if (appName.isNullOrBlank()) null else appName
}

/** Title and lede for the intro mode. */
@Composable
internal fun TitleSection(mode: SelfieIntroMode, showDescription: Boolean) {
    val title = when (mode) {
        SelfieIntroMode.SELFIE -> stringResource(R.string.didit_face_intro_title)
        SelfieIntroMode.FLASHING -> stringResource(R.string.didit_face_intro_flash_title)
        SelfieIntroMode.AGE -> stringResource(R.string.didit_face_intro_age_title)
        SelfieIntroMode.MATCH -> stringResource(R.string.didit_face_intro_match_title)
    }
    val lede = when (mode) {
        // The selfie lede shows only when the caller passes true, which is for active liveness.
        // The other modes always show a lede.
        SelfieIntroMode.SELFIE ->
            stringResource(R.string.didit_face_intro_description).takeIf { showDescription }
        SelfieIntroMode.FLASHING -> stringResource(R.string.didit_face_intro_flash_lede)
        SelfieIntroMode.AGE -> stringResource(R.string.didit_face_intro_age_lede)
        // The match lede names the app when the theme provides one.
        SelfieIntroMode.MATCH -> introAppName()
            ?.let { stringResource(R.string.didit_face_intro_match_lede, it) }
            ?: stringResource(R.string.didit_face_intro_match_lede_generic)
    }
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        Text(
            text = title,
            style = DiditTypography.title,
            color = ThemeManager.primary,
            modifier = Modifier.fillMaxWidth(),
        )
        // With no lede, the spacedBy gap is not added under the title.
        if (lede != null) {
            Text(
                text = lede,
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** The flash liveness how-to loop. */
@Composable
fun FlashIntroLoop(play: Boolean = true) {
    // play maps to autoplay, so a false value leaves the loop paused.
    HowToLoop(
        howTo = HowTo.LIVENESS_FLASH,
        label = stringResource(R.string.didit_face_intro_flash_video_label),
        autoplay = play,
    )
}

/** Swatches of the four flash colours, wrapped across lines. */
@Composable
fun FlashColourChips() {
    DiditFlowRow(
        modifier = Modifier.fillMaxWidth(),
        spacing = 8.dp,
        lineSpacing = 8.dp,
        centered = true,
    ) {
        // The chips appear in the list's order, each a 12 dp dot and its localized name, and they
        // wrap to new centered lines on narrow widths.
        FLASH_COLOURS.forEach { (colour, nameRes) ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(colour, CircleShape),
                )
                Text(
                    stringResource(nameRes),
                    style = DiditTypography.smallCaption,
                    color = ThemeManager.secondary,
                )
            }
        }
    }
}

/** Two tip rows for the intro mode. */
@Composable
internal fun TipsSection(mode: SelfieIntroMode) {
    Column {
        when (mode) {
            // The flash tips have titles only. The other three modes share the same two titled
            // tips with descriptions.
            SelfieIntroMode.FLASHING -> {
                TipRow(
                    icon = R.drawable.didit_ic_sun_max,
                    title = stringResource(R.string.didit_face_intro_flash_tip_brightness),
                )
                TipRow(
                    icon = R.drawable.didit_ic_feature_phone,
                    title = stringResource(R.string.didit_face_intro_flash_tip_hold),
                )
            }
            SelfieIntroMode.SELFIE,
            SelfieIntroMode.AGE,
            SelfieIntroMode.MATCH,
            -> {
                TipRow(
                    icon = R.drawable.didit_ic_sun_max,
                    title = stringResource(R.string.didit_face_intro_tip_light_title),
                    description = stringResource(R.string.didit_face_intro_tip_light_body),
                )
                TipRow(
                    icon = R.drawable.didit_ic_bank_eye_slash,
                    title = stringResource(R.string.didit_face_intro_tip_face_title),
                    description = stringResource(R.string.didit_face_intro_tip_face_body),
                )
            }
        }
    }
}

/**
 * A row with a 32 dp tile holding an 18 dp icon, then the title and an optional description. The
 * empty semantics block with mergeDescendants makes accessibility services read the row as one
 * node, and the icon has no content description. The row is at least 56 dp tall, so short tips
 * keep an even rhythm.
 */
@Composable
private fun TipRow(@DrawableRes icon: Int, title: String, description: String? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(vertical = 10.dp)
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(color = ThemeManager.surface2, shape = RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                tint = ThemeManager.primary,
                modifier = Modifier.size(18.dp),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXXS)) {
            Text(
                title,
                style = DiditTypography.caption,
                color = ThemeManager.primary,
            )
            // Without a description, only the title is shown and the row stays centered on the
            // icon.
            if (description != null) {
                Text(
                    description,
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Normal),
                    color = ThemeManager.secondary,
                )
            }
        }
    }
}
