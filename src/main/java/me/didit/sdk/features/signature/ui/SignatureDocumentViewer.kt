package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.bankPalette
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.signature.SignatureFormField
import me.didit.sdk.features.signature.SignaturePages
import me.didit.sdk.features.signature.SignaturePdfState
import me.didit.sdk.features.signature.SignatureReceipt
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.components.drawCachedImage
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Test tag of the scrolling page list. */
const val VIEWER_TAG = "signature-viewer"

/** Largest zoom factor over fit-to-width. */
private const val MAX_ZOOM = 3f

/** Largest bitmap width rendered for a page, unless the at-rest width is already wider. */
private const val MAX_RENDER_PX = 2048

/** Inset around the pages when the form overlay is shown. */
private val WELL_PADDING = 12.dp

/** Fixed height of the landing viewer card. */
private val VIEWER_HEIGHT = 286.dp

/** Corner shape of the page sheets and the landing viewer. */
internal val SHEET_SHAPE = RoundedCornerShape(6.dp)

/** Stroke width of the dashed signature field border. */
internal val FIELD_BORDER = 1.5.dp

/** Slack when deciding whether the last page's end is on screen. */
private val END_TOLERANCE = 4.dp

/** Where a focused field lands on the viewport; above centre reads easier. */
private const val FOCUS_AT = 0.45f

/** Zoom factor applied by a double-tap at fit width. */
private const val DOUBLE_TAP_ZOOM = 2f

private const val REDRAW_DELAY_MS = 250L

// MARK: Viewer

/**
 * The signing document viewer: shows the loading and failure states, then the rendered pages
 * with pinch and double-tap zoom.
 */
@Composable
internal fun SignatureDocumentViewer(
    pdf: SignaturePdfState,
    /** The document name, used in the viewer's content description. */
    title: String,
    /** The field block drawn under the last page. */
    field: (@Composable () -> Unit)?,
    /** Called once the last page is rendered and scrolled to its end. */
    onReadToEnd: () -> Unit,
    onReadyChange: (Boolean) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    /** The form overlay; null for the passive landing card. */
    fields: SignatureViewerFields? = null,
    /** Takes a weighted share of the parent column instead of the fixed viewer height. */
    compact: Boolean = false,
) {
    val pages = (pdf as? SignaturePdfState.Ready)?.pages
    // Zero while not ready, which makes the read-to-end effect return at once.
    val pageCount = pages?.aspects?.size ?: 0
    // Keyed to the loaded pages, so a fresh Ready always starts at the top, full width.
    val listState = remember(pages) { LazyListState() }
    val horizontal = remember(pages) { ScrollState(0) }
    // Anchored combined scale (1 = fit width).
    var zoom by remember(pages) { mutableFloatStateOf(1f) }
    // Indices of the pages rendered so far.
    val rendered = remember(pages) { mutableStateListOf<Int>() }
    var renderFailed by remember(pages) { mutableStateOf(false) }
    // Height of the field block under the last page; 0 until measured.
    var fieldHeightPx by remember(pages) { mutableIntStateOf(0) }
    val failed = pdf is SignaturePdfState.Failed || renderFailed
    // Ready needs at least one rendered page, so the spinner-to-pages switch alone does not report
    // ready.
    val ready = pages != null && !failed && rendered.isNotEmpty()

    // The long-lived effects call the latest lambdas without restarting when the caller passes new
    // ones.
    val currentOnReadToEnd by rememberUpdatedState(onReadToEnd)
    val currentOnReadyChange by rememberUpdatedState(onReadyChange)
    val tolerance = LocalDensity.current.run { END_TOLERANCE.roundToPx() }
    val scope = rememberCoroutineScope()
    // Also reports the initial false.
    LaunchedEffect(ready) { currentOnReadyChange(ready) }
    // Re-keyed through listState, which is new for each pages value, so a reload can report
    // reading again.
    LaunchedEffect(listState, pageCount) {
        if (pageCount == 0) return@LaunchedEffect
        // Reading counts only when the last page is both scrolled to its end and has a bitmap.
        snapshotFlow { listState.atEnd(pageCount, tolerance) && rendered.contains(pageCount - 1) }
            .first { it }
        currentOnReadToEnd()
    }

    // Derived so scroll ticks only recompose when the position actually changes.
    val reader by remember(listState, pageCount) {
        // fieldHeightPx is state read inside the derivation, so a measured field height also
        // updates the readout.
        derivedStateOf { listState.readerPosition(pageCount, fieldHeightPx, tolerance) }
    }
    val pagePadding = if (fields != null) WELL_PADDING else 0.dp
    val frame = if (fields != null) {
        modifier.fillMaxWidth().background(signaturePalette().well)
    } else {
        modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .background(ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton * 1.125f))
            .padding(12.dp)
    }
    Column(
        modifier = frame,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val description = stringResource(R.string.didit_signature_review_viewer, title)
        // The landing card has a fixed height unless compact; the form and compact layouts take a
        // weighted share of the parent column.
        val stage = Modifier.fillMaxWidth().then(
            if (fields == null && !compact) {
                Modifier.height(VIEWER_HEIGHT).sheetEdge().clip(SHEET_SHAPE)
            } else {
                Modifier.weight(1f)
            }
        )
        Box(
            modifier = stage.semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            // Failure takes precedence over both loading and pages.
            if (failed) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.didit_signature_review_failed),
                        color = ThemeManager.surface1,
                        textAlign = TextAlign.Center,
                        style = boardText(13.sp, 19.5.sp, (-0.5).sp, FontWeight.Medium),
                    )
                    // Retrying clears the render failure and the rendered set, so ready drops to
                    // false until a page renders again.
                    SecondaryButton(
                        text = stringResource(R.string.didit_signature_review_retry),
                        onClick = { renderFailed = false; rendered.clear(); onRetry() },
                        modifier = Modifier.height(40.dp),
                        textStyle = DiditTypography.button,
                    )
                }
            } else if (pages == null) {
                val loading = stringResource(R.string.didit_signature_review_loading)
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(32.dp)
                        .semantics { contentDescription = loading },
                    color = ThemeManager.button1, strokeWidth = 3.dp,
                )
            } else {
                val onZoom: (Float, Offset) -> Unit = { factor, anchor ->
                    val next = (zoom * factor).coerceIn(1f, MAX_ZOOM)
                    if (next != zoom) {
                        val ratio = next / zoom
                        zoom = next
                        // Keep the content under the anchor fixed.
                        val page = listState.firstVisibleItemIndex
                        // Rescales the offset inside the first visible page so the point under the
                        // anchor stays put. Example: offset 50, anchor.y 100, ratio 2 gives (50 +
                        // 100) × 2 − 100 = 200.
                        val pageScroll = ((listState.firstVisibleItemScrollOffset + anchor.y) * ratio - anchor.y).roundToInt()
                        // The same anchoring horizontally. Example: scroll 0, anchor.x 50, ratio 2
                        // gives 50.
                        val xScroll = ((horizontal.value + anchor.x) * ratio - anchor.x).roundToInt()
                        // Runs in a coroutine because scrollTo and scrollToItem suspend.
                        scope.launch {
                            horizontal.scrollTo(xScroll)
                            listState.scrollToItem(page, pageScroll)
                        }
                    }
                }
                // Fit-to-width default; horizontal scrolling is enabled only while zoomed past fit.
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize().zoomGestures(onZoom) { zoom > 1f },
                ) {
                    val viewportHeightPx = constraints.maxHeight
                    val viewportWidthPx = constraints.maxWidth
                    val paddingPx = LocalDensity.current.run { pagePadding.roundToPx() }
                    val focus = fields?.focus
                    if (focus != null) {
                        // Focus scrolling runs only in the form overlay, and only while a field is
                        // focused.
                        FocusEffect(focus, pages, listState, horizontal, zoom, viewportWidthPx, viewportHeightPx, paddingPx)
                    }
                    Box(
                        modifier = Modifier.fillMaxSize().horizontalScroll(horizontal, enabled = zoom > 1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Widening the column by zoom also grows every page's height through its
                        // aspect ratio. horizontalScroll lets the wider column overflow the
                        // viewport.
                        LazyColumn(
                            modifier = Modifier.width(this@BoxWithConstraints.maxWidth * zoom).fillMaxHeight().testTag(VIEWER_TAG),
                            state = listState,
                            contentPadding = PaddingValues(pagePadding),
                            verticalArrangement = Arrangement.spacedBy(if (fields != null) WELL_PADDING else 8.dp),
                        ) {
                            items(pageCount) { index ->
                                PageSheet(
                                    pages = pages,
                                    index = index,
                                    rendered = rendered,
                                    onFailed = { renderFailed = true },
                                    baseWidthPx = viewportWidthPx - paddingPx * 2,
                                    shape = if (fields != null) RectangleShape else SHEET_SHAPE,
                                    overlay = {},
                                    footer = {
                                        if (field != null && index == pageCount - 1) {
                                            // Measured for the readout's field visibility check.
                                            Box(Modifier.fillMaxWidth().onSizeChanged { fieldHeightPx = it.height }) {
                                                field()
                                            }
                                        }
                                    },
                                )
                            }
                        }
                    }
                    if (fields != null && fields.zoomHint) {
                        ZoomHint(Modifier.align(Alignment.TopEnd).padding(10.dp))
                    }
                }
            }
        }

        // Page readout under the landing viewer.
        if (fields == null) {
            val label = when {
                // A single space holds the readout line while nothing is ready.
                !ready -> " "
                // The field variant is chosen only while the field block is fully visible.
                reader.second -> stringResource(R.string.didit_signature_review_page_field, reader.first, pageCount)
                else -> stringResource(R.string.didit_signature_review_page, reader.first, pageCount)
            }
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth(),
                color = ThemeManager.surface1,
                textAlign = TextAlign.Center,
                style = boardText(12.75.sp, 17.sp, (-0.3).sp),
            )
        }
    }
}

/** Brings the focused field's page, then its column, into view. */
@Composable
private fun FocusEffect(
    focus: SignatureFormField,
    pages: SignaturePages,
    listState: LazyListState,
    horizontal: ScrollState,
    zoom: Float,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    paddingPx: Int,
) {
    // Reruns when the focused field, the zoom or the viewport size changes.
    LaunchedEffect(focus.id, zoom, viewportWidthPx, viewportHeightPx) {
        // A field on a page index outside the document is ignored.
        val aspect = pages.aspects.getOrNull(focus.page) ?: return@LaunchedEffect
        val pageWidth = viewportWidthPx * zoom - paddingPx * 2
        // Box coordinates are fractions of the page, and the page height is pageWidth / aspect.
        // Example: width 1000 and aspect 0.75 give height ≈ 1333, so a box at y 0.5 with height
        // 0.1 centres at ≈ 733px.
        val centre = (focus.box.y + focus.box.height / 2) * pageWidth / aspect
        // Offsets within the page so the field's centre lands at FOCUS_AT of the viewport height.
        // A negative offset is clamped to the page top.
        listState.animateScrollToItem(focus.page, (centre - viewportHeightPx * FOCUS_AT).roundToInt().coerceAtLeast(0))
        val left = paddingPx + focus.box.x * pageWidth
        val right = paddingPx + (focus.box.x + focus.box.width) * pageWidth
        // Scrolls sideways only when part of the field lies outside the visible horizontal span.
        if (left < horizontal.value || right > horizontal.value + viewportWidthPx) {
            // Leaves a margin of 10% of the viewport width left of the field, clamped to the
            // scroll range.
            horizontal.animateScrollTo((left - viewportWidthPx * 0.1f).roundToInt().coerceIn(0, horizontal.maxValue))
        }
    }
}

/** Pinch and double-tap zoom, reported as a factor around an anchor point. */
private fun Modifier.zoomGestures(
    onZoom: (factor: Float, anchor: Offset) -> Unit,
    zoomed: () -> Boolean,
): Modifier =
    this
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets a pinch begin even if a child already consumed
                // the first down.
                awaitFirstDown(requireUnconsumed = false)
                do {
                    val event = awaitPointerEvent()
                    // Only multi-touch counts as a pinch; single-finger moves are left to the
                    // scroll containers.
                    if (event.changes.size > 1) {
                        val factor = event.calculateZoom()
                        // Changes are consumed only when the zoom moved, so a steady two-finger
                        // drag still scrolls.
                        if (factor != 1f) {
                            onZoom(factor, event.calculateCentroid())
                            event.changes.forEach { it.consume() }
                        }
                    }
                } while (event.changes.any { it.pressed })
            }
        }
        .pointerInput(Unit) {
            // Zoomed in, a double-tap returns to fit width.
            detectTapGestures(onDoubleTap = { at ->
                onZoom(if (zoomed()) 1f / MAX_ZOOM else DOUBLE_TAP_ZOOM, at)
            })
        }

private fun LazyListState.atEnd(pageCount: Int, tolerance: Int): Boolean {
    val layout = layoutInfo
    // With nothing laid out, the end is never reached.
    val last = layout.visibleItemsInfo.lastOrNull() ?: return false
    // The last page is on screen AND its own end clears the viewport's end.
    return last.index == pageCount - 1 &&
        last.offset + last.size <= layout.viewportEndOffset + tolerance
}

/**
 * The page readout: the 1-based page whose top is at or above the viewport's midline, or the
 * page count once the end is on screen, paired with whether the field block under the last page
 * is fully visible.
 */
private fun LazyListState.readerPosition(
    pageCount: Int,
    fieldHeightPx: Int,
    tolerance: Int,
): Pair<Int, Boolean> {
    val layout = layoutInfo
    val midline = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
    val atEnd = atEnd(pageCount, tolerance)
    // Once the end is on screen the readout is the last page, even if an earlier page crosses the
    // midline.
    val page = if (atEnd) {
        pageCount
    } else {
        (layout.visibleItemsInfo.lastOrNull { it.offset <= midline }?.index ?: 0) + 1
    }
    val lastItem = layout.visibleItemsInfo.lastOrNull()?.takeIf { it.index == pageCount - 1 }
    // False until the field block is measured. Otherwise it is true when the last page's end
    // clears the viewport end and the block, the bottom fieldHeightPx of that item, starts at or
    // below the viewport start.
    val fieldVisible = lastItem != null && fieldHeightPx > 0 &&
        lastItem.offset + lastItem.size <= layout.viewportEndOffset + tolerance &&
        lastItem.offset + lastItem.size - fieldHeightPx >= layout.viewportStartOffset - tolerance
    return page to fieldVisible
}

// MARK: - Page

/**
 * One rendered PDF page on its sheet, with an overlay on the page and a footer below it.
 * [rendered] records each page whose bitmap has been produced.
 */
@Composable
private fun PageSheet(
    pages: SignaturePages,
    index: Int,
    rendered: SnapshotStateList<Int>,
    onFailed: () -> Unit,
    /** The at-rest width the bitmap must stay crisp through a zoom. */
    baseWidthPx: Int,
    shape: Shape,
    overlay: @Composable BoxWithConstraintsScope.() -> Unit,
    footer: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().sheetEdge(shape).clip(shape).background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The aspect ratio sets the page height from its width, so the sheet has its final size
        // before the bitmap arrives.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().aspectRatio(pages.aspects[index])) {
            // Render at the laid-out width, capped at MAX_RENDER_PX unless the base width is wider.
            val targetPx = minOf(constraints.maxWidth, maxOf(baseWidthPx, MAX_RENDER_PX))
            // Not keyed to targetPx, so the previous bitmap stays on screen while a sharper one
            // renders after a zoom.
            var bitmap by remember(pages, index) { mutableStateOf<ImageBitmap?>(null) }
            // Re-renders whenever zoom or layout changes the target width.
            LaunchedEffect(pages, index, targetPx) {
                val image = pages.render(index, targetPx)
                if (image != null) {
                    bitmap = image
                    // The list is used as a set; each index is added once.
                    if (index !in rendered) rendered.add(index)
                } else {
                    // A single failed page puts the whole viewer into its failed state.
                    onFailed()
                }
            }
            bitmap?.let {
                // FillBounds so the overlay fractions map straight onto the page.
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
            overlay()
        }
        footer()
    }
}

// MARK: - Field block

/** The signature block drawn on the document: signer name and level inside a dashed border. */
@Composable
fun SignatureField(receipt: SignatureReceipt) {
    val highlight = ThemeManager.button1
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bankPalette().tint10, RoundedCornerShape(8.dp))
            .dashedBorder(highlight, FIELD_BORDER, radius = 8.dp)
            .padding(horizontal = 11.dp + FIELD_BORDER, vertical = 9.dp + FIELD_BORDER),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(R.drawable.didit_ic_feature_signature),
                contentDescription = null, modifier = Modifier.size(13.dp), tint = highlight,
            )
            Text(
                text = stringResource(R.string.didit_signature_signature),
                modifier = Modifier.padding(start = 6.dp), color = highlight,
                style = boardText(10.5.sp, 16.275.sp, 0.sp, FontWeight.SemiBold),
            )
        }
        Text(
            text = receipt.signerName,
            color = PAPER_INK,
            style = boardText(12.sp, 18.6.sp, 0.sp, FontWeight.Medium),
        )
        Text(
            text = if (receipt.simple) levelName(receipt) else "${levelName(receipt.qualified)} · eIDAS",
            color = PAPER_INK_SOFT,
            style = boardText(9.5.sp, 14.725.sp, 0.sp),
        )
    }
}

/** The level a simple signature is signed at. */
@Composable
private fun levelName(receipt: SignatureReceipt): String =
    if (receipt.simple) stringResource(R.string.didit_signature_level_simple) else levelName(receipt.qualified)

/** "Qualified" or "Advanced" electronic signature. */
@Composable
private fun levelName(qualified: Boolean): String = stringResource(
    if (qualified) R.string.didit_signature_level_qualified else R.string.didit_signature_level_advanced,
)

// Fixed paper ink, independent of the theme.
internal val PAPER_INK = Color(0xFF1A1A1A)
private val PAPER_INK_SOFT = Color(0xFF6E6E73)

/** Checkmark path on a 12-unit artboard. */
internal val CHECK: Path = PathParser().parsePathString("M2.5 6.2l2.3 2.3 4.7-4.8").toPath()

// MARK: - Consent

@Composable
fun SignatureConsent(
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    text: String? = null,
    modifier: Modifier = Modifier.padding(top = 16.dp),
) {
    val corner = RoundedCornerShape(6.dp)
    val check = ThemeManager.buttonText1
    // The whole row toggles, and a disabled row is dimmed to half alpha.
    Row(
        modifier = modifier.fillMaxWidth()
            .toggleable(
                value = checked, enabled = enabled, role = Role.Checkbox,
                onValueChange = onChange,
            )
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.Top,
    ) {
        // The default consent box is 20dp; with a custom text it is 22dp.
        val boxSize = if (text == null) 20.dp else 22.dp
        Box(
            modifier = Modifier
                .padding(top = if (text == null) 0.6.dp else 1.dp)
                .size(boxSize)
                .background(
                    // Unchecked: the background fill by default, transparent with a custom text.
                    if (checked) ThemeManager.button1 else if (text == null) ThemeManager.background else Color.Transparent,
                    corner,
                )
                .then(
                    if (checked) Modifier
                    else Modifier.border(
                        1.5.dp,
                        if (text == null) ThemeManager.onBackground.copy(alpha = 0.3f) else ThemeManager.surface1,
                        corner,
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                // CHECK is drawn on its 12-unit artboard, scaled to the spacer.
                Spacer(Modifier.size(12.dp).drawCachedImage {
                    // Example: a 12dp spacer at density 3 is 36px, so the ratio is 3.
                    val ratio = size.width / 12f
                    scale(ratio, ratio, Offset.Zero) {
                        // The stroke width is in artboard units and scales with the path.
                        drawPath(CHECK, check, style = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                })
            }
        }
        Text(
            text = text ?: stringResource(R.string.didit_signature_review_consent),
            modifier = Modifier.padding(start = 10.dp),
            color = ThemeManager.pillText,
            style = if (text == null) boardText(14.875.sp, 21.25.sp, (-0.45).sp, FontWeight.Medium) else boardText(15.sp, 21.sp, (-0.35).sp),
        )
    }
}

// MARK: - Shared shapes

/**
 * Dashed rounded border, inset by half the stroke width so the dashes stay inside the bounds
 * instead of overflowing by half on every side.
 */
fun Modifier.dashedBorder(color: Color, width: Dp, radius: Dp = 4.dp): Modifier =
    drawCachedImage {
        val stroke = width.toPx()
        val inset = stroke / 2
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(radius.toPx() - inset),
            style = Stroke(
                width = stroke,
                // 3:2 dash pattern.
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3 * stroke, 2 * stroke)),
            ),
        )
    }

/**
 * Edge and soft drop shadow, painted only outside the sheet's own silhouette. [shape] squared
 * (RectangleShape) drops the corner radius.
 */
private fun Modifier.sheetEdge(shape: Shape = SHEET_SHAPE): Modifier = drawBehind {
    // Matches the 6dp corner of SHEET_SHAPE.
    val corner = if (shape == RectangleShape) 0f else 6.dp.toPx()
    val hairline = 1.dp.toPx()
    // The sheet's own silhouette is carved out before each shadow draw.
    val sheet = Path().apply {
        addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(corner)))
    }
    // Difference clipping paints only outside the sheet, so the translucent shadows never tint the
    // page itself.
    clipPath(sheet, ClipOp.Difference) {
        // Offset one hairline down, this leaves a faint sliver under the bottom edge only.
        drawRoundRect(
            Color.Black.copy(alpha = 0.04f),
            topLeft = Offset(0f, hairline),
            size = size,
            cornerRadius = CornerRadius(corner),
        )
        // Grown by a hairline on every side with a matching corner, this forms a one-hairline edge
        // ring.
        drawRoundRect(
            Color.Black.copy(alpha = 0.05f),
            topLeft = Offset(-hairline, -hairline),
            size = Size(size.width + 2 * hairline, size.height + 2 * hairline),
            cornerRadius = CornerRadius(corner + hairline),
        )
    }
}
