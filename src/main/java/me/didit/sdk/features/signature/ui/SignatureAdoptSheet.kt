/*
 * Builds the bottom sheet where a signer adopts a signature and/or initials, either by picking a
 * typed font style for their name or by drawing on freehand pads. SignatureAdoptContent reads and
 * writes every choice through a SignatureAdoptDraft. It derives the mode and font from the draft,
 * falling back to any earlier adoption, and enables the adopt button only when the required pads
 * are filled. DrawingPad stores touches normalised to its box and locks the box aspect they were
 * drawn against. When the box changes shape, remapStrokesForAspect re-fits the strokes, and
 * adoptSignature turns the final state into a SignatureAdoption.
 */
package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.signature.SignatureAdoptDraft
import me.didit.sdk.features.signature.SignatureAdoption
import me.didit.sdk.features.signature.SignatureDrawing
import me.didit.sdk.features.signature.SignatureFont
import me.didit.sdk.features.signature.SignatureMark
import me.didit.sdk.features.signature.SignaturePoint
import me.didit.sdk.features.signature.canType
import me.didit.sdk.features.signature.drawStrokes
import me.didit.sdk.features.signature.initialsOf
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.ThemeManager

private fun drawingPadAspectLock(
    liveAspect: Float?,
    strokes: MutableList<List<SignaturePoint>>,
    currentLockedAspect: State<Float?>,
    currentOnLockAspect: State<(Float) -> Unit>,
) {
    // When the pad's live aspect drifts from the locked one, reproject the existing
    // strokes into the new aspect and lock it.
    if (liveAspect == null) return
    val lockedAspect = currentLockedAspect.value
    if (lockedAspect != null && strokes.isNotEmpty() && abs(liveAspect - lockedAspect) > 0.005f) {
        remapStrokesForAspect(strokes, lockedAspect, liveAspect)
        currentOnLockAspect.value(liveAspect)
    }
}

private suspend fun PointerInputScope.drawPad(
    width: Float,
    padHeight: Float,
    strokes: MutableList<List<SignaturePoint>>,
    currentLockedAspect: State<Float?>,
    currentOnLockAspect: State<(Float) -> Unit>,
) {
    fun point(x: Float, y: Float): SignaturePoint {
        // Normalise a touch position to the pad, clamped to its bounds.
        return SignaturePoint(
            x = (x / width).coerceIn(0f, 1f),
            y = (y / padHeight).coerceIn(0f, 1f),
        )
    }

    // No drawing input until the pad has a real size.
    if (width <= 0f || padHeight <= 0f) return
    val padAspect = width / padHeight
    awaitEachGesture {
        val down = awaitFirstDown()
        down.consume()
        val lockedAspect = currentLockedAspect.value
        if (lockedAspect != null && strokes.isNotEmpty() && abs(padAspect - lockedAspect) > 0.005f) {
            remapStrokesForAspect(strokes, lockedAspect, padAspect)
            currentOnLockAspect.value(padAspect)
        } else if (lockedAspect == null || strokes.isEmpty()) {
            currentOnLockAspect.value(padAspect)
        }
        strokes += listOf(point(down.position.x, down.position.y))
        val strokeIndex = strokes.lastIndex
        var tracking = true
        while (tracking) {
            val drag = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            when {
                drag == null -> tracking = false
                else -> {
                    if (drag.positionChanged()) {
                        val nextPoint = point(drag.position.x, drag.position.y)
                        strokes[strokeIndex] = strokes[strokeIndex] + nextPoint
                        drag.consume()
                    }
                    if (!drag.pressed) tracking = false
                }
            }
        }
    }
}

@Composable
fun SignatureAdoptSheet(
    signerName: String,
    adoption: SignatureAdoption?,
    needsSignature: Boolean,
    needsInitials: Boolean,
    onAdopt: (SignatureAdoption) -> Unit,
    onDismiss: () -> Unit,
    draft: SignatureAdoptDraft?,
) {
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        shape = ADOPT_SHEET_SHAPE,
        fillMaxHeightFraction = SHEET_HEIGHT,
        scrim = SCRIM,
    ) {
        SignatureAdoptContent(
            signerName = signerName,
            adoption = adoption,
            needsSignature = needsSignature,
            needsInitials = needsInitials,
            onAdopt = onAdopt,
            onDismiss = onDismiss,
            draft = draft,
        )
    }
}

@Composable
fun ColumnScope.SignatureAdoptContent(
    signerName: String,
    adoption: SignatureAdoption?,
    needsSignature: Boolean,
    needsInitials: Boolean,
    onAdopt: (SignatureAdoption) -> Unit,
    onDismiss: () -> Unit,
    draft: SignatureAdoptDraft? = null,
) {
    // Every editable value lives in [draft]; when the caller doesn't pass one,
    // a local draft is remembered instead.
    val d = draft ?: remember { SignatureAdoptDraft() }

    // canType decides whether the signer's name can be typed; when it is false the Type tab is
    // disabled and the sheet defaults to draw mode.
    val mayTypeName = canType(signerName)
    // An explicit draft choice wins. Otherwise draw mode is chosen when the earlier adoption was
    // drawn or the name can't be typed. Example: adoption null and mayTypeName true gives !(true
    // && true) = false, so type mode; adoption Drawn gives !(false && …) = true.
    val drawing = d.drawing ?: !(adoption !is SignatureAdoption.Drawn && mayTypeName)
    // The font falls back from the draft to a previous typed adoption's font, then to CAVEAT;
    // StyleRow compares each entry against this value to mark the selected row.
    val styleSize = d.font ?: (adoption as? SignatureAdoption.Typed)?.font ?: SignatureFont.CAVEAT
    // These are the draft's own mutable lists: pads append to them and Clear empties them in
    // place, so edits stay in the draft and are read back on every recomposition.
    val signatureStrokes = d.signature
    val initialsStrokes = d.initials

    val palette = signaturePalette()
    // Type mode can always adopt; draw mode needs at least one stroke on every required pad.
    // Example: needsSignature true, needsInitials false, empty signature gives false; after one
    // stroke it gives true, whatever the initials pad holds.
    val canAdopt = !drawing ||
        ((!needsSignature || signatureStrokes.isNotEmpty()) &&
            (!needsInitials || initialsStrokes.isNotEmpty()))

    // weight(1f) gives the body the sheet's remaining height through the ColumnScope receiver, and
    // the vertical scroll lets the content exceed that height.
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 17.dp, top = 20.dp, end = 17.dp, bottom = 26.dp)
    ) {
        // Drag-handle bar in the palette's line colour, nudged 6dp up into the top padding.
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .offset(y = (-6).dp)
                .size(width = 36.dp, height = 5.dp)
                .background(palette.line, CircleShape)
        )
        Row(
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The title switches to the initials-only wording whenever no signature is needed.
            Text(
                text = stringResource(
                    if (needsSignature) R.string.didit_signature_adopt_title
                    else R.string.didit_signature_adopt_title_initials
                ),
                color = ThemeManager.primary,
                style = boardText(
                    size = 21.25.sp,
                    lineHeight = 23.4.sp,
                    letterSpacing = (-1.2).sp,
                    weight = FontWeight.SemiBold,
                ),
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            // Frameless ✕ with its own 22dp tap target.
            val closeDesc = stringResource(R.string.didit_signature_adopt_close)
            // The description string is read outside the semantics block because stringResource is
            // composable and can't be called inside it.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clickable(role = Role.Button, onClick = onDismiss)
                    .semantics { contentDescription = closeDesc },
                contentAlignment = Alignment.Center,
            ) {
                SignatureIcon(SignatureGlyph.CLOSE, 22.dp, ThemeManager.surface1, strokeWidth = 2.4f)
            }
        }
        // Three-way choice; the initials-only text is also the fallback when neither pad is
        // required.
        Text(
            text = stringResource(
                when {
                    needsSignature && needsInitials -> R.string.didit_signature_adopt_description
                    needsSignature -> R.string.didit_signature_adopt_description_signature
                    else -> R.string.didit_signature_adopt_description_initials
                }
            ),
            color = ThemeManager.secondary,
            style = boardText(size = 15.sp, lineHeight = 21.sp, letterSpacing = (-0.35).sp),
            modifier = Modifier.padding(top = 6.dp),
        )
        // Picking a tab only writes d.drawing, which from then on overrides the default derived
        // above.
        MethodTabs(
            drawing = drawing,
            canType = mayTypeName,
            onModeSelected = { d.drawing = it },
        )

        // Only the current mode's inputs are composed; drawn strokes stay in the draft while type
        // mode is shown, so switching back to Draw shows them again.
        Column {
            // ── Draw mode ──
            if (drawing) {
                // The signature pad is only shown when the customer must sign.
                if (needsSignature) {
                    // hasValue enables Clear; clearing also drops the locked aspect, so the next
                    // stroke locks the pad's current shape afresh.
                    PadLabel(
                        label = stringResource(R.string.didit_signature_signature),
                        hasValue = signatureStrokes.isNotEmpty(),
                        onClear = { signatureStrokes.clear(); d.signatureAspect = null },
                    )
                    // The cross flag marks the signature pad: it draws the × and selects PAD_TAG
                    // as the test tag.
                    DrawingPad(
                        strokes = signatureStrokes,
                        label = stringResource(R.string.didit_signature_adopt_pad_signature),
                        height = PAD_HEIGHT,
                        sidePadding = 18.dp,
                        bottomPadding = 30.dp,
                        cross = true,
                        lockedAspect = d.signatureAspect,
                        onLockAspect = { d.signatureAspect = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The initials pad is only shown when the customer must initial.
                if (needsInitials) {
                    // Tighter top spacing when the initials pad follows the signature pad.
                    PadLabel(
                        label = stringResource(R.string.didit_signature_adopt_initials),
                        hasValue = initialsStrokes.isNotEmpty(),
                        spacing = if (needsSignature) 14.dp else 18.dp,
                        onClear = { initialsStrokes.clear(); d.initialsAspect = null },
                    )
                    // This pad is only INITIALS_PAD_WIDTH of the width and shorter, so its box
                    // aspect differs from the signature pad's and is locked separately in
                    // d.initialsAspect.
                    DrawingPad(
                        strokes = initialsStrokes,
                        label = stringResource(R.string.didit_signature_adopt_pad_initials),
                        height = INITIALS_PAD_HEIGHT,
                        sidePadding = 14.dp,
                        bottomPadding = 20.dp,
                        cross = false,
                        lockedAspect = d.initialsAspect,
                        onLockAspect = { d.initialsAspect = it },
                        modifier = Modifier.fillMaxWidth(INITIALS_PAD_WIDTH),
                    )
                }
            } else {
                // ── Type mode ──
                BankSectionLabel(
                    stringResource(R.string.didit_signature_adopt_full_name),
                    topPadding = 18.dp,
                )
                // The name is shown read-only as text, next to a lock glyph and a note that it
                // comes from the ID.
                Row(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth()
                        .height(47.dp)
                        .background(ThemeManager.surface2, INPUT_SHAPE)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // One line with weight(1f) keeps a long name from pushing the lock note out of
                    // the row.
                    Text(
                        text = signerName,
                        color = ThemeManager.pillText,
                        style = boardText(size = 16.sp, lineHeight = 20.sp, letterSpacing = (-0.4).sp, weight = FontWeight.Medium),
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SignatureIcon(SignatureGlyph.LOCK, 14.dp, ThemeManager.surface1, strokeWidth = 1.9f)
                        Text(
                            text = stringResource(R.string.didit_signature_fields_from_id),
                            color = ThemeManager.surface1,
                            style = boardText(size = 12.75.sp, lineHeight = 17.sp, letterSpacing = 0.sp),
                        )
                    }
                }

                BankSectionLabel(
                    stringResource(R.string.didit_signature_adopt_style),
                    topPadding = 18.dp,
                )
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One StyleRow per SignatureFont entry; each entry needs a size in SIG_PREV_SP
                    // and INITIALS_PREV_SP, or getValue throws when the row composes.
                    for (style in SignatureFont.entries) {
                        // Selecting stores the font in the draft; the highlighted row is the one
                        // equal to styleSize.
                        StyleRow(
                            font = style,
                            signerName = signerName,
                            needsSignature = needsSignature,
                            needsInitials = needsInitials,
                            selected = style == styleSize,
                            onSelect = { d.font = style },
                        )
                    }
                }
            }
        }

        Spacer(Modifier.weight(1f))
        // Same three-way choice as the description, with the initials-only text as the fallback.
        Text(
            text = stringResource(
                if (needsSignature && needsInitials) R.string.didit_signature_adopt_legal
                else if (needsSignature) R.string.didit_signature_adopt_legal_signature
                else R.string.didit_signature_adopt_legal_initials
            ),
            color = ThemeManager.surface1,
            style = boardText(size = 12.75.sp, lineHeight = 17.5.sp, letterSpacing = (-0.2).sp),
            modifier = Modifier.padding(top = 12.dp),
        )

        // adoptSignature gets the mode and font as read in this composition, plus the draft for
        // the locked aspects.
        PrimaryButton(
            text = stringResource(R.string.didit_signature_fields_adopt_and_sign),
            onClick = { adoptSignature(onAdopt, drawing, styleSize, signatureStrokes, initialsStrokes, d) },
            modifier = Modifier.padding(top = 14.dp).fillMaxWidth().height(47.dp),
            // Drawn adoptions need every required pad filled in.
            enabled = canAdopt,
            style = boardText(size = 17.sp, lineHeight = 20.74.sp, letterSpacing = (-0.84).sp, weight = FontWeight.Medium),
        )
        // Cancel only calls onDismiss and leaves the draft untouched, so a caller-supplied draft
        // keeps its strokes and choices.
        SecondaryButton(
            text = stringResource(R.string.didit_signature_adopt_cancel),
            onClick = onDismiss,
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth().height(47.dp),
            textStyle = boardText(size = 17.sp, lineHeight = 20.74.sp, letterSpacing = (-0.84).sp, weight = FontWeight.Medium),
        )
    }
}

/** Hands the sheet's current choice to [onAdopt]: the typed [font], or the drawn strokes. */
internal fun adoptSignature(
    onAdopt: (SignatureAdoption) -> Unit,
    drawn: Boolean,
    font: SignatureFont,
    strokes: List<List<SignaturePoint>>,
    initialsStrokes: List<List<SignaturePoint>>,
    draft: SignatureAdoptDraft,
) {
    // A typed adoption carries only the font; a drawn one carries each pad separately.
    onAdopt(
        if (!drawn) {
            SignatureAdoption.Typed(font)
        } else {
            // toList copies each pad's strokes, so later edits to the draft's lists don't change
            // the adoption. An empty pad becomes null, and a pad with no locked aspect gets 1f.
            SignatureAdoption.Drawn(
                signature = strokes.toList()
                    .takeIf { it.isNotEmpty() }
                    ?.let { SignatureDrawing(it, draft.signatureAspect ?: 1f) },
                initials = initialsStrokes.toList()
                    .takeIf { it.isNotEmpty() }
                    ?.let { SignatureDrawing(it, draft.initialsAspect ?: 1f) },
            )
        }
    )
}

/**
 * Label row with a trailing "Clear" link for a drawing pad — clears the pad's
 * strokes so the user can redraw without wiping the whole adoption.
 */
@Composable
private fun PadLabel(
    label: String,
    hasValue: Boolean,
    spacing: Dp = 18.dp,
    onClear: () -> Unit,
) {
    // Bottom alignment puts the label and Clear on the row's bottom edge, just above the pad.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Label weighted to fill so "Clear" sticks to the pad's right edge.
        Box(Modifier.weight(1f)) {
            BankSectionLabel(label, topPadding = spacing)
        }
        Text(
            text = stringResource(R.string.didit_signature_adopt_clear),
            // Dim + inert when there's nothing to clear, so it never looks live.
            modifier = Modifier.clickable(enabled = hasValue, role = Role.Button, onClick = onClear),
            color = ThemeManager.accentText.copy(
                alpha = if (hasValue) 1f else 0.4f,
            ),
            style = boardText(size = 14.sp, lineHeight = 18.sp, letterSpacing = 0.sp, weight = FontWeight.Medium),
        )
    }
}

@Composable
private fun MethodTabs(
    drawing: Boolean,
    canType: Boolean,
    onModeSelected: (Boolean) -> Unit,
) {
    // Segmented control: a grey track with a 4dp inset, each tab taking half the width.
    Row(
        modifier = Modifier
            .padding(top = 16.dp)
            .fillMaxWidth()
            .background(ThemeManager.surface2, RoundedCornerShape(13.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab is a (mode value, label, glyph) triple; false is Type and true is Draw,
        // matching the drawing flag.
        listOf(
            Triple(false, R.string.didit_signature_adopt_type, SignatureGlyph.TEXT),
            Triple(true, R.string.didit_signature_adopt_draw, SignatureGlyph.PENCIL),
        ).forEach { (value, label, glyph) ->
            val selected = value == drawing
            // Draw is always enabled and Type only when the name can be typed. Example: with
            // canType false, Type gets enabled = false, so it is drawn at 0.4 alpha and ignores
            // taps.
            val enabled = value || canType
            // A disabled "Type" tab renders at 0.4 alpha.
            val tint = (if (selected) ThemeManager.primary else ThemeManager.surface1)
                .copy(alpha = if (enabled) 1f else 0.4f)
            val segmentShape = RoundedCornerShape(10.dp)
            // Only the selected segment gets the shadow and a filled background; the shadow comes
            // first so it sits beneath the filled shape.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(38.dp)
                    .then(
                        if (selected) Modifier.shadow(
                            elevation = 3.dp,
                            shape = segmentShape,
                            ambientColor = Color.Black.copy(alpha = 0.10f),
                            spotColor = Color.Black.copy(alpha = 0.10f),
                        ) else Modifier,
                    )
                    .background(
                        if (selected) ThemeManager.background else Color.Transparent,
                        segmentShape,
                    )
                    .selectable(
                        selected = selected,
                        onClick = { onModeSelected(value) },
                        enabled = enabled,
                        role = Role.Tab,
                    ),
                horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Glyph and label share the tab's tint.
                SignatureIcon(glyph, 16.dp, tint, strokeWidth = 1.8f)
                Text(
                    text = stringResource(label),
                    color = tint,
                    style = boardText(size = 15.sp, lineHeight = 20.sp, letterSpacing = (-0.35).sp, weight = FontWeight.Medium),
                )
            }
        }
    }
}

/**
 * One option of the typed-style picker: previews of the name and/or the
 * initials in [font], with a check mark when selected.
 */
@Composable
private fun StyleRow(
    font: SignatureFont,
    signerName: String,
    needsSignature: Boolean,
    needsInitials: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // Unselected rows get a 1dp border in the palette line colour, selected ones a 2dp border in
    // button1.
    val palette = signaturePalette()
    val border = if (selected) ThemeManager.button1 else palette.line
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(STYLE_ROW_HEIGHT.dp)
            .background(Color.White, INPUT_SHAPE)
            .border(if (selected) 2.dp else 1.dp, border, INPUT_SHAPE)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(start = 16.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Signature column — takes the remaining width. Skipped in initials-only so
        // the initials still sit at the row's end.
        if (needsSignature) {
            // Vertical padding shrinks the preview box so the font's line fits centred in the row
            // height; rowPadding derives it from the font's preview size.
            SignatureMarkView(
                mark = SignatureMark.Typed(signerName, font),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(vertical = rowPadding(SIG_PREV_SP.getValue(font))),
            )
        } else {
            // The spacer keeps the initials at the row's end when no signature preview is shown.
            Spacer(Modifier.weight(1f))
        }
        // Initials in a fixed 64dp column.
        if (needsInitials) {
            // Initials come from the name through initialsOf, in the same font but with their own
            // preview size.
            SignatureMarkView(
                mark = SignatureMark.Typed(initialsOf(signerName), font),
                modifier = Modifier
                    .width(64.dp)
                    .fillMaxHeight()
                    .padding(vertical = rowPadding(INITIALS_PREV_SP.getValue(font))),
            )
        }
        // Check slot: always laid out so the rows stay aligned, visible only when selected.
        Box(
            modifier = Modifier
                .size(20.dp)
                .alpha(if (selected) 1f else 0f)
                .background(ThemeManager.button1, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            SignatureIcon(SignatureGlyph.CHECK, 11.dp, Color.White, strokeWidth = 3.4f)
        }
    }
}

/** Vertical padding for a style preview so the tallest line stays centred. */
private fun rowPadding(previewSp: Float): Dp =
    ((STYLE_ROW_HEIGHT - previewSp / 0.70f) / 2f).coerceAtLeast(0f).dp

/** Preview font size (sp) per signature style. */
private val SIG_PREV_SP = mapOf(
    SignatureFont.CAVEAT to 25f,
    SignatureFont.DANCING to 23f,
    SignatureFont.DELAFIELD to 28f,
)

/** Initials preview font size (sp) per signature style. */
private val INITIALS_PREV_SP = mapOf(
    SignatureFont.CAVEAT to 24f,
    SignatureFont.DANCING to 22f,
    SignatureFont.DELAFIELD to 22f,
)

/**
 * Only the top corners are rounded.
 */
private val ADOPT_SHEET_SHAPE = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
/**
 * Passed to SdkBottomSheet as the fraction of height the sheet fills.
 */
private const val SHEET_HEIGHT = 0.8720379f
private const val SCRIM = 0.42f
private val INPUT_SHAPE = RoundedCornerShape(12.5.dp)
/**
 * Signature pad height; together with the full width it sets that pad's aspect.
 */
private val PAD_HEIGHT: Dp = 150.dp
/**
 * Initials pad height; with INITIALS_PAD_WIDTH it sets that pad's aspect.
 */
private val INITIALS_PAD_HEIGHT: Dp = 84.dp

/** Colours of the drawing pads' dashed baseline and ×. */
private val PAD_GUIDE = Color(0xFFC9CDD6)
private val PAD_CROSS = Color(0xFF9AA0AE)

/** Test tags identifying the two drawing pads. */
const val PAD_TAG = "signature-adopt-pad"
/**
 * DrawingPad chooses between these two tags by its cross flag.
 */
const val INITIALS_PAD_TAG = "signature-adopt-initials-pad"

/** Initials pad width as a fraction of the available width. */
private const val INITIALS_PAD_WIDTH = 0.52f
/**
 * Row height in dp, also the base in rowPadding. With CAVEAT's 25sp: (62 − 25 / 0.70) / 2 ≈ 13.1dp
 * above and below.
 */
private const val STYLE_ROW_HEIGHT = 62f

/**
 * Re-fits normalised [strokes] drawn on a pad of aspect [oldAspect] to a pad of
 * aspect [newAspect], in place. When the marks still fit the new width they are
 * re-centred horizontally; otherwise they are rescaled vertically around the middle.
 */
fun remapStrokesForAspect(strokes: MutableList<List<SignaturePoint>>, oldAspect: Float, newAspect: Float) {
    // No strokes, or a non-positive aspect, leaves the list as it is.
    if (strokes.isEmpty() || oldAspect <= 0f || newAspect <= 0f) return
    val delta = newAspect - oldAspect
    // Changes within 0.005 count as the same shape, so small layout jitter leaves the strokes
    // untouched.
    if (abs(delta) <= 0.005f) return
    // Half the width change, in pad-height units, spreads the gained or lost width evenly over
    // both sides.
    val shift = delta / 2f
    // A narrower pad can only be re-centred if no point falls outside the new width.
    val recenter = newAspect >= oldAspect || run {
        // When narrowing, every point must lie at least this far from each edge in height units.
        // Example: old 3, new 2 gives shift −0.5, so each x·3 must be within [0.5, 2.5], with
        // 0.001 slack.
        val margin = -shift
        strokes.all { stroke ->
            stroke.all { point ->
                val x = point.x * oldAspect
                x >= margin - 0.001f && x <= oldAspect - margin + 0.001f
            }
        }
    }
    for (i in strokes.indices) {
        // Recentring keeps y and maps x through height units. Example: old 2, new 3, shift 0.5: x
        // 0.5 gives (1.0 + 0.5) / 3 = 0.5, and x 0 gives 0.167.
        strokes[i] = if (recenter) {
            strokes[i].map { point ->
                SignaturePoint(((point.x * oldAspect + shift) / newAspect).coerceIn(0f, 1f), point.y)
            }
        } else {
            // Otherwise y is scaled about 0.5 by new/old and x is kept. Example: old 3, new 2
            // gives scale 0.667, so y 0.2 becomes 0.3.
            val scale = newAspect / oldAspect
            strokes[i].map { point ->
                SignaturePoint(point.x, ((point.y - 0.5f) * scale + 0.5f).coerceIn(0f, 1f))
            }
        }
    }
}

/**
 * Freehand drawing pad with a dashed baseline (and a × on the signature pad).
 * Strokes are stored normalised to the pad box; [lockedAspect] is the box aspect
 * they were drawn against.
 */
@Composable
private fun DrawingPad(
    strokes: MutableList<List<SignaturePoint>>,
    label: String,
    height: Dp,
    sidePadding: Dp,
    bottomPadding: Dp,
    cross: Boolean,
    lockedAspect: Float?,
    onLockAspect: (Float) -> Unit,
    modifier: Modifier,
) {
    val pad = signaturePalette()
    // rememberUpdatedState lets the long-lived gesture and effect coroutines read the latest lock
    // and callback without restarting.
    val currentLockedAspect by rememberUpdatedState(lockedAspect)
    val currentOnLockAspect by rememberUpdatedState(onLockAspect)
    // BoxWithConstraints exposes the pad's pixel size, which both normalises touches and gives the
    // box aspect.
    BoxWithConstraints(
        modifier
            .padding(top = 8.dp)
            .height(height)
            .background(Color.White, INPUT_SHAPE)
            .border(1.dp, pad.line, INPUT_SHAPE)
            .drawBehind {
                // Dashed baseline at bottom: pad-x → width-pad-x at y = height-bottomPad.
                val y = size.height - bottomPadding.toPx()
                // The baseline sits bottomPadding above the bottom and is inset by sidePadding on
                // both sides, dashed 4dp on and 3dp off.
                drawLine(
                    color = PAD_GUIDE,
                    start = Offset(sidePadding.toPx(), y),
                    end = Offset(size.width - sidePadding.toPx(), y),
                    strokeWidth = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                    ),
                )
            },
    ) {
        // × at the baseline's leading end — signature pad only.
        if (cross) {
            // The fixed 18dp and 34dp offsets put the × at the start of the signature pad's
            // baseline, which has 18dp side and 30dp bottom padding.
            Text(
                text = "×",
                color = PAD_CROSS,
                style = boardText(size = 18.sp, lineHeight = 18.sp, letterSpacing = 0.sp),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 18.dp, bottom = 34.dp),
            )
        }
        val maxW = constraints.maxWidth.toFloat()
        val maxH = constraints.maxHeight.toFloat()
        // Null while the box has no size, so the effect below waits for layout.
        val boxAspect = if (maxW > 0f && maxH > 0f) maxW / maxH else null
        // When the pad's box changes shape, re-fit the stored strokes to it.
        LaunchedEffect(boxAspect) {
            // The effect restarts each time the box aspect changes.
            val aspect = boxAspect ?: return@LaunchedEffect
            val locked = currentLockedAspect
            // With no lock there is nothing to re-fit, since the first drag locks the aspect; an
            // equal lock needs no change.
            if (locked == null || locked == aspect) return@LaunchedEffect
            // Strokes are reprojected in place, then the new aspect is stored so later checks and
            // drawing use it.
            remapStrokesForAspect(strokes, locked, aspect)
            currentOnLockAspect(aspect)
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag(if (cross) PAD_TAG else INITIALS_PAD_TAG)
                .semantics { contentDescription = label }
                .pointerInput(maxW, maxH) {
                    // Keying on the size restarts gesture handling with new divisors after a
                    // resize; a zero size would make the divisions invalid, so input is ignored.
                    if (maxW <= 0f || maxH <= 0f) return@pointerInput
                    // Each drag opens a new one-point stroke and locks the current aspect if none
                    // is locked; later moves extend the last stroke.
                    detectDragGestures(
                        onDragStart = { start ->
                            if (currentLockedAspect == null) currentOnLockAspect(maxW / maxH)
                            strokes.add(
                                listOf(
                                    SignaturePoint(
                                        (start.x / maxW).coerceIn(0f, 1f),
                                        (start.y / maxH).coerceIn(0f, 1f),
                                    )
                                )
                            )
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            if (strokes.isNotEmpty()) {
                                // Positions are normalised to the box and clamped to 0..1, so a
                                // drag past the edge is pinned to the border.
                                val point = SignaturePoint(
                                    (change.position.x / maxW).coerceIn(0f, 1f),
                                    (change.position.y / maxH).coerceIn(0f, 1f),
                                )
                                // The last stroke is replaced by a longer list rather than changed
                                // in place.
                                strokes[strokes.lastIndex] = strokes[strokes.lastIndex] + point
                            }
                        },
                    )
                },
        ) {
            // Nothing is drawn for an empty pad or a zero-height canvas.
            if (strokes.isNotEmpty() && size.height > 0f) {
                // Strokes are drawn against the aspect they were locked to, falling back to the
                // canvas's own shape when none is locked.
                val aspect = lockedAspect ?: (size.width / size.height)
                // drawStrokes receives a copy of the current strokes together with the canvas
                // size.
                drawStrokes(
                    drawContext.canvas.nativeCanvas,
                    SignatureDrawing(strokes.toList(), aspect),
                    size.width,
                    size.height,
                    0xFF1B2A4A.toInt(),
                    false,
                    true,
                )
            }
        }
    }
}
