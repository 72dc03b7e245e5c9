/*
 * Draws a rounded, themed card that centers a wide looping selfie video and fills the space on
 * each side with a grid of dots sized from the card height. SelfieIntroVideo picks the light or
 * dark video and poster from the palette, and wideLoopPicture sizes the video box. sideDots paints
 * the points from sideDotCenters behind the content. LoopingVideoWithPoster keeps a poster over
 * the video until the player's callback reports true. LoopingVideo binds one LoopingPlayer to a
 * SurfaceView and to the host lifecycle, and releases it when it leaves composition or the video
 * changes.
 */
package me.didit.sdk.features.face.ui

import android.view.SurfaceView
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import me.didit.sdk.ui.components.ArtPalette
import me.didit.sdk.ui.components.animationsDisabled

/**
 * Card height in abstract units; dot spacing and dot size are given in these units, so they scale
 * with the card height.
 */
private const val PICTURE_UNITS = 300f

/**
 * Width-to-height ratio of the video box; sideDotCenters also uses it to start the dot columns
 * just outside the video.
 */
internal const val WIDE_LOOP_RATIO = 3.2f

const val SELFIE_INTRO_VIDEO_TAG = "SELFIE_INTRO_VIDEO"

const val SELFIE_INTRO_PLAYER_TAG = "SELFIE_INTRO_PLAYER"

/**
 * Background, border and dot colors come in light and dark pairs, chosen by the palette's dark
 * flag.
 */
private val LOOP_GROUND_LIGHT = Color(0xFFF4F7FF)
private val LOOP_GROUND_DARK = Color(0xFF0F1420)
private val LOOP_LINE_LIGHT = Color(0xFFE2E8F8)
private val LOOP_LINE_DARK = Color(0xFF232A3A)
private val LOOP_DOT_LIGHT = Color(0xFFB5CBFF)
private val LOOP_DOT_DARK = Color(0xFF233B69)

/**
 * A looping selfie intro video in a rounded card, with columns of dots drawn
 * down each side.
 *
 * The video keeps [WIDE_LOOP_RATIO] and is centered in the card, which clips it.
 * The dots fill the space beside the video.
 */
@Composable
internal fun SelfieIntroVideo(
    loop: SelfieLoop,
    label: String,
    modifier: Modifier = Modifier,
    height: Dp = loop.boxHeightDp.dp,
    /** False holds the poster still instead of playing the loop. */
    play: Boolean = true,
) {
    val context = LocalContext.current
    val art = ArtPalette.current()
    val inspection = LocalInspectionMode.current
    // The animations setting is read once and kept by remember, so a later change is not picked
    // up; previews never play motion.
    val playsMotion =
        play && !inspection &&
            !remember { animationsDisabled(context) }
    val shape = RoundedCornerShape(20.dp)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(if (art.dark) LOOP_GROUND_DARK else LOOP_GROUND_LIGHT)
            .border(1.dp, if (art.dark) LOOP_LINE_DARK else LOOP_LINE_LIGHT, shape)
            .sideDots(art.dark)
            .semantics(mergeDescendants = true) {
                contentDescription = label
                role = Role.Image
            }
            .testTag(SELFIE_INTRO_VIDEO_TAG),
        contentAlignment = Alignment.Center,
    ) {
        // Height comes from the card and width is height times WIDE_LOOP_RATIO, so the box may be
        // wider than the card, which centers and clips it.
        Box(modifier = Modifier.wideLoopPicture(), contentAlignment = Alignment.TopStart) {
            val videoRes = if (art.dark) loop.dark else loop.light
            // The player is keyed on videoRes, so a palette flip restarts the
            // loop with the matching video.
            LoopingVideoWithPoster(
                videoRes = videoRes,
                playsMotion = playsMotion,
                videoModifier = Modifier
                    .matchParentSize()
                    .testTag(SELFIE_INTRO_PLAYER_TAG),
            ) {
                // While playing, the first-frame image covers the surface until the player reports
                // true; without motion the dedicated poster is the only content.
                val poster =
                    if (playsMotion) {
                        if (art.dark) loop.firstDark else loop.firstLight
                    } else {
                        if (art.dark) loop.posterDark else loop.posterLight
                    }
                Image(
                    painter = painterResource(poster),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/** A centered picture [WIDE_LOOP_RATIO] times wider than its height, allowed to overflow the width. */
internal fun Modifier.wideLoopPicture(): Modifier =
    wrapContentWidth(unbounded = true).aspectRatio(WIDE_LOOP_RATIO, matchHeightConstraintsFirst = true)

private const val DOT_STEP_UNITS = 10
private const val DOT_UNITS = 2.5f

/**
 * Paints behind the card content, so the centered video covers the middle. Stroke width is 2.5 of
 * 300 units of height, and round caps make each point a filled circle.
 */
private fun Modifier.sideDots(dark: Boolean): Modifier =
    drawBehind {
        val points = sideDotCenters(size)
        if (points.isNotEmpty()) {
            drawPoints(
                points = points,
                pointMode = PointMode.Points,
                color = if (dark) LOOP_DOT_DARK else LOOP_DOT_LIGHT,
                strokeWidth = size.height * DOT_UNITS / PICTURE_UNITS,
                cap = StrokeCap.Round,
            )
        }
    }

/**
 * For a 1200 by 300 size, step is 10, so there are 30 rows from 5 to 295. The video half-width is
 * 480, so offsets run from 485 to 595, giving x from 5 to 115 and from 1085 to 1195. That makes 24
 * columns and 720 points. A width at or under the video width gives no columns and an empty list.
 */
internal fun sideDotCenters(size: Size): List<Offset> {
    val step = size.height * DOT_STEP_UNITS / PICTURE_UNITS
    // With a zero step the column sequence would repeat its first offset forever while it stays
    // under half the width.
    if (step <= 0f) return emptyList()
    val firstRow = step / 2f
    val rows =
        generateSequence(firstRow) { it + step }
            .takeWhile { it < size.height }
            .toList()
    // Half the video width plus half a step, so the nearest dots sit half a step outside the video
    // edge.
    val firstColumn = size.height * WIDE_LOOP_RATIO / 2f + step / 2f
    val columns =
        generateSequence(firstColumn) { it + step }
            .takeWhile { it < size.width / 2f + step / 2f }
            .flatMap { dx -> sequenceOf(size.center.x - dx, size.center.x + dx) }
            .toList()
    return columns.flatMap { x -> rows.map { y -> Offset(x, y) } }
}

/**
 * key(videoRes) drops the flag and the player whenever the video changes, so a new video starts
 * with its poster visible. The poster is composed after the video, so it sits on top. It always
 * shows without motion; with motion it shows until onFinished reports true, and returns if it
 * reports false.
 */
@Composable
internal fun LoopingVideoWithPoster(
    videoRes: Int,
    playsMotion: Boolean,
    videoModifier: Modifier,
    poster: @Composable () -> Unit,
) {
    key(videoRes) {
        var finished by remember { mutableStateOf(false) }
        if (playsMotion) {
            LoopingVideo(videoRes, videoModifier, onFinished = { finished = it })
        }
        if (!playsMotion || !finished) poster()
    }
}

@Composable
private fun LoopingVideo(
    videoRes: Int,
    modifier: Modifier,
    onFinished: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The player keeps one callback for its whole life, so this indirection lets it always reach
    // the latest onFinished.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // Created once per videoRes with the application context.
    val player =
        remember(videoRes) {
            LoopingPlayer(context.applicationContext, videoRes) { currentOnFinished(it) }
        }

    // When the effect is added to a lifecycle that is already started, the observer receives the
    // catch-up ON_START, so playback resumes at once. Disposal, including a change of player or
    // lifecycle, unregisters the observer and releases the player.
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> player.resume()
                Lifecycle.Event.ON_STOP -> player.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            player.release()
        }
    }

    AndroidView(
        factory = { viewContext ->
            SurfaceView(viewContext).apply {
                // Hidden from accessibility because the card already exposes the merged label with
                // the Image role.
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                // Attached only once, when the view is created; the same player then persists
                // across recompositions until videoRes changes.
                player.attach(this)
            }
        },
        modifier = modifier,
    )
}
