/*
 * Shared Compose pieces for the flow's problem screens and capture-step screens. ProblemTone
 * values become palette color pairs through problemToneColors, and ProblemMark, CheckRow and
 * StepNote use those pairs. ProblemScreen and StepScreen both wrap FlowScaffold and draw their
 * footers through ProblemActions, which turns each action style into a button kind. Step progress
 * reaches StepProgressHeader through the LocalStepProgress composition local, so a screen draws
 * that header only when an ancestor provides a value. Colors are read at composition time, from
 * ThemeManager.isDark or from FlowColors.current.
 */
package me.didit.sdk.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/** Background and foreground colors of a [ProblemTone] in the dark or light palette. */
internal fun problemToneColors(
  tone: ProblemTone,
  dark: Boolean,
): Pair<Color, Color> {
  // The dark flag picks the whole palette first, so a tone always gets both of its colors from the
  // same palette.
  val colors = if (dark) FlowColors.dark else FlowColors.light
  // Each branch returns the tinted background first and the foreground second, and callers
  // destructure the pair as (bg, fg). For example, DANGER in dark mode gives (dark.dangerBg,
  // dark.danger). Because this when is an expression, it must cover every ProblemTone, so a new
  // tone needs a branch here before the code compiles.
  return when (tone) {
    ProblemTone.REVIEW -> colors.reviewBg to colors.review
    ProblemTone.DANGER -> colors.dangerBg to colors.danger
    ProblemTone.NEUTRAL -> colors.neutralBg to colors.neutral
    ProblemTone.SUCCESS -> colors.successBg to colors.success
    ProblemTone.INFO -> colors.infoBg to colors.info
  }
}

/**
 * Step progress of the running flow. A non-null value makes [StepProgressHeader]
 * draw the step progress header; null draws nothing.
 */
internal val LocalStepProgress = compositionLocalOf<StepProgress?> { null }

/**
 * The step progress header shared by the flow screens, drawn when a
 * [StepProgress] is provided. [onBack] adds the leading back action.
 */
@Composable
internal fun StepProgressHeader(onBack: (() -> Unit)? = null) {
  // Reads the nearest provided value. Outside any provider the default is null, and the header
  // then takes up no space at all.
  val progress = LocalStepProgress.current
  if (progress != null) {
    // The close action comes from the provided progress, while the back action comes from the
    // caller, so each screen can choose whether back is offered.
    FeatureStepsHeader(
      step = progress.current,
      totalSteps = progress.total,
      onBack = onBack,
      onClose = progress.onClose,
    )
  }
}

/** App name from the app theme, when one is configured. */
internal fun companyName(): String? = ThemeManager.appName?.takeIf { it.isNotBlank() }

/** The active session id, surfaced to users as a support reference. */
internal fun sessionReference(): String? = DiditSdk.getSessionId()?.takeIf { it.isNotBlank() }

/** Contact line naming the company — falls back without the name. */
@Composable
internal fun contactText(): String =
  companyName()?.let { stringResource(R.string.didit_signature_contact, it) }
    ?: stringResource(R.string.didit_signature_contact_generic)

/** Danger text color for the dark or light theme. */
internal fun dangerTextColor(dark: Boolean): Color = Color(if (dark) 0xFFFF6961 else 0xFFC4281C)

/** A soft-filled status circle around one glyph. */
@Composable
internal fun ProblemMark(
  iconRes: Int,
  tone: ProblemTone,
  size: Dp = 56.dp,
) {
  // Colors follow ThemeManager.isDark rather than FlowColors.current, so the tint matches the
  // theme manager's current mode.
  val (bg, fg) = problemToneColors(tone, ThemeManager.isDark)
  Box(
    modifier = Modifier.size(size).background(bg, CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    // Worked sizes: the default 56dp mark gets 26*56/56 = 26dp, a 72dp mark gets 30*72/72 = 30dp,
    // and a 40dp mark gets 26*40/56 ≈ 18.6dp.
    Icon(
      painter = painterResource(iconRes),
      contentDescription = null,
      // Marks larger than the default draw a relatively smaller glyph.
      modifier = Modifier.size(if (size > 56.dp) 30 * size / 72 else 26 * size / 56),
      tint = fg,
    )
  }
}

/**
 * The "in progress" spinner reused across the problem screen and the checklist —
 * a light ring with a heading-colored 90° arc that turns.
 * With animations off the turn is frozen (a static ring).
 */
@Composable
internal fun RunningRing(
  size: Dp,
  strokeWidth: Dp,
) {
  // The context is captured here because animationsDisabled needs it inside remember.
  val context = LocalContext.current
  // No turning in inspection mode or when the user has animations turned off.
  val disabled = LocalInspectionMode.current || remember { animationsDisabled(context) }
  // remember has no keys, so the system animation setting is read once, when the ring enters
  // composition, and is not re-read on later recompositions.
  val angle =
    if (disabled) {
      // A frozen angle of 0 places the arc centered at the top of the ring; see the start-angle
      // math below.
      0f
    } else {
      // One full 360° turn every 1000 ms, with linear easing and a restart at 0, so the arc moves
      // at a steady 0.36° per millisecond with no jump at the wrap.
      rememberInfiniteTransition(label = "ring")
        .animateFloat(
          initialValue = 0f,
          targetValue = 360f,
          animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
          label = "ring_turn",
        ).value
    }
  // The palette is read outside the Canvas lambda because the draw scope is not composable and
  // cannot read FlowColors.current.
  val line = FlowColors.current.line
  val heading = FlowColors.current.heading
  Canvas(modifier = Modifier.size(size)) {
    // A stroke is centered on its path, so the arc box is shrunk by one stroke width and offset by
    // half of one to keep the outer edge inside the canvas. For example, a 22dp ring with a 2dp
    // stroke gets a 20dp arc box at a 1dp offset.
    val stroke = strokeWidth.toPx()
    val inset = stroke / 2
    val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
    val topLeft = Offset(inset, inset)
    // Full light ring beneath, then the rotating 90° heading-colored arc.
    drawArc(color = line, startAngle = 0f, sweepAngle = 360f, useCenter = false, topLeft = topLeft, size = arcSize, style = Stroke(stroke))
    // Compose measures angles clockwise from 3 o'clock. At angle 0 the start is -135°, so the 90°
    // arc runs from -135° to -45° and is centered straight up. As angle grows, the arc turns
    // clockwise. The butt cap keeps the arc exactly 90° long.
    drawArc(color = heading, startAngle = angle - 90f - 45f, sweepAngle = 90f, useCenter = false, topLeft = topLeft, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Butt))
  }
}

/** Ticked checklist row: success check, review alert, or an in-progress spinner. */
@Composable
internal fun CheckRow(
  text: String,
  done: Boolean,
  review: Boolean = false,
) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    // review takes priority over done. A review row always shows the alert icon in the review
    // tone, whatever done is, and the spinner appears only when both flags are false.
    if (done || review) {
      val (bg, fg) = problemToneColors(if (review) ProblemTone.REVIEW else ProblemTone.SUCCESS, ThemeManager.isDark)
      Box(modifier = Modifier.size(22.dp).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        Icon(
          painter = painterResource(if (review) R.drawable.didit_ic_vf_alert else R.drawable.didit_ic_vf_check),
          contentDescription = null,
          modifier = Modifier.size(14.dp),
          tint = fg,
        )
      }
    } else {
      // In-progress row: the spinning ring.
      RunningRing(size = 22.dp, strokeWidth = 2.dp)
    }
    // Review rows use the subtle text color, so a row needing review reads quieter than a finished
    // or running one.
    Text(
      text = text,
      style = FlowType.check,
      color = if (review) FlowColors.current.textSubtle else FlowColors.current.heading,
    )
  }
}

/** Tonal note above the footer — neutral by default, tone-coded when given. */
@Composable
internal fun StepNote(
  text: String,
  iconRes: Int,
  tone: ProblemTone? = null,
  live: Boolean = false,
) {
  // Takes the first element of the tone pair, which is the background color. It is used for both
  // the fill and the outline, so a toned note has no separate border color. With no tone, the
  // plate colors apply.
  val toneFg = tone?.let { problemToneColors(it, ThemeManager.isDark).first }
  // When live is true, the note becomes a polite live region, so screen readers announce changes
  // to its text without interrupting.
  FlowNote(
    iconRes = iconRes,
    modifier = if (live) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier,
    fill = toneFg ?: FlowColors.current.plate,
    lineColor = toneFg ?: FlowColors.current.plateLine,
  ) {
    // The text keeps the normal text color whatever the tone, so only the plate carries the tone.
    Text(text = text, style = FlowType.small, color = FlowColors.current.text)
  }
}

/** Accent dot followed by a status sentence announced as a live region. */
@Composable
internal fun LiveLine(text: String) {
  // Merging descendants makes the dot and the sentence one accessibility node, so a change is
  // announced once as the sentence alone. The dot's Boxes carry no description.
  Row(
    modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // A 16dp halo of the accent color at 18% alpha surrounds an 8dp solid accent dot.
    Box(modifier = Modifier.size(16.dp).background(FlowColors.current.accent.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
      Box(modifier = Modifier.size(8.dp).background(FlowColors.current.accent, CircleShape))
    }
    Text(text = text, style = FlowType.sheetText, color = FlowColors.current.heading)
  }
}

/** Bordered "n tries left" chip shown on a problem screen. */
@Composable
internal fun TriesLeftChip(triesLeft: Int) {
  Row(
    modifier =
      Modifier
        .heightIn(min = 28.dp)
        .border(1.dp, FlowColors.current.line, RoundedCornerShape(DiditDimensions.radiusFull))
        .padding(horizontal = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // The rotate glyph has a null content description, so screen readers read only the plural
    // text.
    Icon(painter = painterResource(R.drawable.didit_ic_vf_rotate_cw), contentDescription = null, modifier = Modifier.size(14.dp), tint = FlowColors.current.heading)
    // triesLeft is passed twice: first as the quantity that selects the plural form, then as the
    // format argument shown in the text.
    Text(
      text = pluralStringResource(R.plurals.didit_vf_tries_left, triesLeft, triesLeft),
      style = FlowType.rowText,
      color = FlowColors.current.heading,
    )
  }
}

/** Quiet-style flow button. */
@Composable
internal fun GhostButton(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  loading: Boolean = false,
) = FlowButton(text = text, onClick = onClick, modifier = modifier, kind = FlowButtonKind.QUIET, enabled = enabled, loading = loading)

/** Renders a list of [ProblemAction]s as stacked flow footer buttons. */
@Composable
internal fun ProblemActions(actions: List<ProblemAction>) {
  // Buttons come out in list order, one per action, stacked by the caller's actions slot. An empty
  // list draws no buttons.
  actions.forEach { action ->
    FlowButton(
      text = action.text,
      onClick = action.onClick,
      kind =
        when (action.style) {
          // GHOST maps to the same QUIET kind that GhostButton uses.
          ProblemActionStyle.PRIMARY -> FlowButtonKind.PRIMARY
          ProblemActionStyle.SECONDARY -> FlowButtonKind.SECONDARY
          ProblemActionStyle.GHOST -> FlowButtonKind.QUIET
        },
      enabled = action.enabled,
      loading = action.loading,
      trailingIcon = action.icon,
    )
  }
}

/**
 * The problem shell: header → centered mark + copy (title, body, optional tries
 * chip, note, session reference, plus caller [extra]) → action footer.
 */
@Composable
internal fun ProblemScreen(
  title: String?,
  body: String?,
  actions: List<ProblemAction>,
  header: @Composable () -> Unit,
  mark: @Composable () -> Unit,
  triesLeft: Int? = null,
  note: String? = null,
  reference: String? = null,
  extra: (@Composable ColumnScope.() -> Unit)? = null,
) = FlowScaffold(
  header = header,
  scrollable = true,
  horizontalAlignment = Alignment.CenterHorizontally,
  content = {
    // Mark first; copy, chip, note, and reference stack beneath it.
    mark()
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // Title and body each appear only when non-null. The title is marked as a heading so screen
      // readers can jump to it.
      title?.let {
        Text(text = it, style = FlowType.title, color = FlowColors.current.heading, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().semantics { heading() })
      }
      // The body uses the subtle lede style under the title, with the 8dp spacing of this inner
      // column.
      body?.let {
        Text(text = it, style = FlowType.lede, color = FlowColors.current.textSubtle, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
      }
    }
    triesLeft?.let { TriesLeftChip(it) }
    note?.let {
      // The note is capped at 320dp wide, so long notes wrap into a narrower centered block than
      // the full-width title and body.
      Text(text = it, style = FlowType.small, color = FlowColors.current.textSubtle, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 320.dp))
    }
    reference?.let { ReferenceChip(it) }
    extra?.invoke(this)
  },
  actions = { ProblemActions(actions) },
)

/**
 * The shared capture-step shell: header → optional [aboveContent] slot →
 * content → footer (a [footerTop] slot above the action buttons).
 */
@Composable
internal fun StepScreen(
  header: @Composable () -> Unit,
  actions: List<ProblemAction>,
  aboveContent: (@Composable ColumnScope.() -> Unit)? = null,
  footerTop: (@Composable ColumnScope.() -> Unit)? = null,
  content: @Composable ColumnScope.() -> Unit,
) = FlowScaffold(
  modifier = Modifier.imePadding(),
  header = header,
  aboveContent = aboveContent,
  content = content,
  actions = {
    footerTop?.invoke(this)
    ProblemActions(actions)
  },
)

/** A capture-step title block: bold title + the flow's lede subtitle. */
@Composable
internal fun StepHead(
  title: String,
  subtitle: String?,
) = Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
  // The heading semantics let screen readers jump straight to the step title.
  Text(
    text = title,
    style = FlowType.title,
    color = FlowColors.current.heading,
    modifier = Modifier.fillMaxWidth().semantics { heading() },
  )
  // A null subtitle leaves only the title, and the Column's 8dp spacing then adds no gap.
  subtitle?.let {
    Text(
      text = it,
      style = FlowType.lede,
      color = FlowColors.current.textSubtle,
      modifier = Modifier.fillMaxWidth(),
    )
  }
}
