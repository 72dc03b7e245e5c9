/*
 * Draws the interactive layer of a signing document in Compose: one overlay per form field
 * positioned by fractional boxes over the page, and a bottom panel that edits the current field.
 * Every visual size in the overlay derives from one hundredth of the page width, so overlays keep
 * their proportions as the page zooms. The panel picks an input by field state (locked, checkbox,
 * mark to adopt, adopted mark, date, free text) and reports every change through SignatureActions
 * (editField, toggleField, moveField, nextField, openAdopt). Field text, ticks and marks come back
 * from the controller in SignatureFieldPanel; only the text cursor is kept locally. Helper
 * functions build localized titles, problem messages, locked-field hints, signing dates and test
 * tags.
 */
package me.didit.sdk.features.signature.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.bankPalette
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.questionnaire.components.inputs.applySdkThemeToDialog
import me.didit.sdk.features.signature.SignatureActions
import me.didit.sdk.features.signature.SignatureFieldProblem
import me.didit.sdk.features.signature.SignatureFieldType
import me.didit.sdk.features.signature.SignatureFieldType.*
import me.didit.sdk.features.signature.SignatureFormField
import me.didit.sdk.features.signature.SignatureMark
import me.didit.sdk.features.signature.drawMark
import me.didit.sdk.features.signature.formatFieldDate
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.drawCachedImage
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Test tag strings; EDITOR_TAG has the same text as the tag set literally on both the free-text
 * editor and the date input, and PANEL_TAG matches the panel's literal tag.
 */
const val EDITOR_TAG="signature-field-editor"
const val PANEL_TAG="signature-field-panel"
/**
 * Equals 0.06, the same fraction of page width that the overlay uses as its narrow-field
 * threshold.
 */
private const val SMALL_FIELD=6F/100F
/**
 * Line height shared by the "your signature / Change" row and the free-text editor's error line.
 */
private val OPEN_HELP_LINE=19.75.sp

/**
 * Builds the palette from whether the theme background is dark, meaning its luminance is below
 * 0.5.
 */
@Composable internal fun signaturePalette()=SignaturePalette(ThemeManager.background.luminance()<0.5F)

// SVG path data: a full circle as two half arcs, and a rectangle with rounded corners.
internal fun circle(cx:Float,cy:Float,r:Float)="M${cx-r} ${cy}a$r $r 0 1 0 ${2f*r} 0a$r $r 0 1 0 ${-2f*r} 0"
/**
 * Starts at (x+r, y) and runs clockwise: top edge, top-right arc, right edge, and so on, each
 * corner a quarter arc of radius r. For example rect(2,4,20,16,3) begins "M5 4H19" and closes with
 * Z after the fourth arc.
 */
internal fun rect(x:Float,y:Float,w:Float,h:Float,r:Float)="M${x+r} ${y}H${x+w-r}a$r $r 0 0 1 $r ${r}V${y+h-r}a$r $r 0 0 1 ${-r} ${r}H${x+r}a$r $r 0 0 1 ${-r} ${-r}V${y+r}a$r $r 0 0 1 $r ${-r}Z"

// The glyph path lies on a 24-unit grid and is scaled to the icon's width.
@Composable
internal fun SignatureIcon(glyph:SignatureGlyph,size:Dp,color:Color,strokeWidth:Float=2F,modifier:Modifier=Modifier){
    // The draw lambda is remembered per glyph, color and stroke width, so the cached image is
    // rebuilt only when one of them changes.
    val draw=modifier.size(size).drawCachedImage(remember<DrawScope.()->Unit>(glyph,color,strokeWidth){{
        // Example: a drawn width of 48px gives scale 2, so the 24-unit path fills exactly 48px.
        val scale=this.size.width/24F
        // The stroke is drawn inside the transform, so strokeWidth is in grid units and scales
        // with the icon: the default 2 becomes 4px at scale 2.
        withTransform({scale(scale,scale,pivot=Offset.Zero)}){
            drawPath(glyph.parsed,color,style=Stroke(strokeWidth,cap=StrokeCap.Round,join=StrokeJoin.Round))
        }
    }})
    Spacer(draw)
}

/**
 * Picks an icon for each field type; both date types share the calendar glyph.
 */
private val SignatureFieldType.glyph get()=when(this){SIGNATURE->SignatureGlyph.SIGNATURE
    INITIALS->SignatureGlyph.PENCIL
    FULL_NAME->SignatureGlyph.USER
    DATE_SIGNED,DATE->SignatureGlyph.CALENDAR
    TEXT->SignatureGlyph.TEXT
    CHECKBOX->SignatureGlyph.CHECK
    EMAIL->SignatureGlyph.MAIL
    DATA->SignatureGlyph.ID_CARD}

/**
 * Error tint for fill, glow and border, a darker error colour for label ink, and the grey used for
 * the lock on prefilled values.
 */
private val FIELD_ERROR = Color(0xFFB3402A)
private val FIELD_ERROR_INK = Color(0xFF7A2319)
private val LOCK_GREY = Color(0xFF8A8478)

/** A field overlay: a sentence-case label with a required asterisk, an ellipsised paper value,
 *  a centred tick, or the signature mark. */
@Composable
fun BoxWithConstraintsScope.SignatureFieldOverlay(
    field: SignatureFormField,
    look: SignatureFieldLook,
    shows: SignatureFieldShows,
    description: String,
    onTap: () -> Unit,
) {
    // Example: a page 400dp wide gives unit = 4dp, so a 0.3-unit border is 1.2dp and label text is
    // about 5.8dp tall.
    val unit = maxWidth / 100                 // one hundredth of the page width; sizes derive from it
    val boxWidth = maxWidth
    val boxHeight = maxHeight
    val colours = ThemeManager.button1

    // Corner radius is 0.7 unit, so rounding scales with the page too.
    val shape = RoundedCornerShape(unit * 0.7f)
    // An active field that already holds a value gets a light white wash so its paper text stays
    // readable; an active or empty field still showing its label gets the theme colour at 8%.
    // Filled fields have no fill at all.
    val fill = when (look) {
        SignatureFieldLook.ACTIVE -> if (shows is SignatureFieldShows.Label) {
            colours.copy(alpha = 0.08f)
        } else {
            Color.White.copy(alpha = 0.4f)
        }
        SignatureFieldLook.EMPTY -> colours.copy(alpha = 0.08f)
        SignatureFieldLook.ERROR -> FIELD_ERROR.copy(alpha = 0.08f)
        SignatureFieldLook.FILLED -> Color.Transparent
        SignatureFieldLook.PREFILLED -> PAPER_INK.copy(alpha = 0.045f)
    }
    // Filled and prefilled fields get no border; a null here skips the border modifier entirely,
    // and their width below is 0 to match.
    val border: Color? = when (look) {
        SignatureFieldLook.ACTIVE -> colours
        SignatureFieldLook.EMPTY -> colours.copy(alpha = 0.6f)
        SignatureFieldLook.ERROR -> FIELD_ERROR
        SignatureFieldLook.FILLED, SignatureFieldLook.PREFILLED -> null
    }
    val borderWidth = unit * when (look) {
        SignatureFieldLook.ACTIVE -> 0.3f
        SignatureFieldLook.ERROR -> 0.3f
        SignatureFieldLook.EMPTY -> 0.16f
        SignatureFieldLook.FILLED, SignatureFieldLook.PREFILLED -> 0f
    }
    // Only the active and error looks glow; the rest draw nothing behind the box.
    val glow = when (look) {
        SignatureFieldLook.ACTIVE -> colours.copy(alpha = 0.16f)
        SignatureFieldLook.ERROR -> FIELD_ERROR.copy(alpha = 0.12f)
        else -> null
    }
    // Label-style text takes the theme colour while active or empty; values always use paper ink,
    // and errors use the darker error ink whatever is shown.
    val ink = when (look) {
        SignatureFieldLook.ACTIVE -> if (shows is SignatureFieldShows.Label) colours else PAPER_INK
        SignatureFieldLook.EMPTY -> if (shows is SignatureFieldShows.Label) colours else PAPER_INK
        SignatureFieldLook.ERROR -> FIELD_ERROR_INK
        else -> PAPER_INK
    }

    // field.box holds fractions of the page, so offset and size are those fractions times the
    // constraint size. Example: box.x 0.25 on a 400dp page places the field 100dp from the left
    // edge.
    Box(
        modifier = Modifier
            .offset(x = boxWidth * field.box.x, y = boxHeight * field.box.y)
            .size(width = boxWidth * field.box.width, height = boxHeight * field.box.height)
            .testTag(fieldTag(field.id))
            .drawBehind {
                // The glow rectangle extends one unit beyond every edge, and drawBehind sits
                // before background, so the halo lies under the fill. Its radius is the box radius
                // plus that growth, keeping the outer corners concentric with the inner ones:
                // 2.8dp + 4dp = 6.8dp at unit 4dp.
                if (glow != null) {
                    val grow = unit.toPx()
                    drawRoundRect(
                        color = glow,
                        topLeft = Offset(-grow, -grow),
                        size = Size(size.width + 2 * grow, size.height + 2 * grow),
                        cornerRadius = CornerRadius(unit.toPx() * 0.7f + grow),
                    )
                }
            }
            .background(fill, shape)
            .then(if (border != null) Modifier.border(borderWidth, border, shape) else Modifier)
            .clickable(role = Role.Button, onClick = onTap)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Four display kinds: a label prompt, a filled value, a checkbox tick, or a
        // signature/initials mark.
        when (shows) {
            is SignatureFieldShows.Label -> {
                // Converting a dp size to sp through the current density divides out the font
                // scale, so label text stays the same fraction of page width whatever the user's
                // text-size setting.
                val fontSize = with(androidx.compose.ui.platform.LocalDensity.current) { (unit * 1.45f).toSp() }
                // Compares the box width as a fraction of the page: on a 400dp page anything under
                // 24dp wide shows only the icon.
                if (field.box.width < 0.06f) {
                    // Too narrow for text: only the icon, centred
                    SignatureIcon(
                        field.type.glyph, size = unit * 1.8f, color = ink,
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    // The row is padded one unit on each side, with 0.8 unit between icon, label
                    // and asterisk.
                    Row(
                        modifier = Modifier.padding(horizontal = unit, vertical = 0.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(unit * 0.8f),
                    ) {
                        // Row icon is 1.6 units, a little smaller than the 1.8-unit icon used
                        // alone in narrow fields.
                        SignatureIcon(field.type.glyph, size = unit * 1.6f, color = ink)
                        // weight(1f, fill = false) lets the label shrink and ellipsise instead of
                        // pushing the asterisk out of the box, while still taking only its natural
                        // width when it fits.
                        Text(
                            shows.text, color = ink, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = boardText(fontSize, fontSize, 0.sp, FontWeight.Medium),
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The asterisk is pulled back 0.4 unit to sit against the label instead of
                        // at full row spacing.
                        if (shows.required) {
                            Text(
                                "*", color = ink,
                                modifier = Modifier.offset(x = -unit * 0.4f),
                                style = boardText(fontSize, fontSize, 0.sp, FontWeight.SemiBold),
                            )
                        }
                    }
                }
            }
            is SignatureFieldShows.Value -> {
                // Values use a slightly larger font than labels (1.58 versus 1.45 units) with a
                // 1.2 line-height ratio.
                val fontSize = with(androidx.compose.ui.platform.LocalDensity.current) { (unit * 1.58f).toSp() }
                Row(
                    modifier = Modifier.padding(horizontal = unit, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Unlike the label, weight(1f) here fills the row, so the lock icon is pinned
                    // to the right end.
                    Text(
                        shows.text, color = PAPER_INK, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = boardText(fontSize, fontSize * 1.2f, 0.sp),
                        modifier = Modifier.weight(1f),
                    )
                    // The lock appears only on prefilled values, marking them as not editable from
                    // the overlay.
                    if (look == SignatureFieldLook.PREFILLED) {
                        SignatureIcon(SignatureGlyph.LOCK, size = unit * 1.5f, color = LOCK_GREY)
                    }
                }
            }
            // The tick takes 78% of the shorter box side, so it stays square and inside non-square
            // boxes. Example: a 30dp by 20dp box gives a 15.6dp tick.
            SignatureFieldShows.Tick -> SignatureIcon(
                SignatureGlyph.CHECK, size = minOf(boxWidth * field.box.width, boxHeight * field.box.height) * 0.78f,
                color = PAPER_INK, modifier = Modifier.align(Alignment.Center),
            )
            is SignatureFieldShows.Mark -> SignatureMarkView(
                shows.mark, modifier = Modifier.fillMaxSize().padding(horizontal = unit, vertical = unit * 0.4f),
                bitmap = shows.image,
            )
        }
    }
}

// Draws a signature mark, either as a bitmap image, as a placeholder box, or onto a canvas.
@Composable
fun SignatureMarkView(
    mark: SignatureMark?,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    bitmap: ImageBitmap? = null
) {
    // A bitmap is used only when there is no mark; if a mark is present, the bitmap argument is
    // ignored and the mark is drawn below.
    if (mark == null && bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            alignment = if (centered) Alignment.Center else Alignment.CenterStart,
            contentScale = ContentScale.Fit
        )
        return
    }
    // With neither a mark nor a bitmap, a plain square as large as the shorter side stands in the
    // mark's place, centred or left-aligned like the real mark.
    if (mark == null) {
        BoxWithConstraints(
            modifier = modifier,
            contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart
        ) {
            val placeholderSize = minOf(maxWidth, maxHeight)
            Box(
                modifier = Modifier
                    .size(placeholderSize)
                    .background(Color(0xFFE7E3DA))
            )
        }
        return
    }

    // The context is read during composition because composition locals cannot be read inside the
    // Canvas draw lambda.
    val context = LocalContext.current
    // drawMark renders onto the platform canvas at the full measured size, in a fixed ink colour,
    // centred only when requested.
    Canvas(modifier = modifier) {
        drawMark(
            context = context,
            canvas = drawContext.canvas.nativeCanvas,
            mark = mark,
            width = size.width,
            height = size.height,
            color = 0xff1b2a4a.toInt(),
            center = centered
        )
    }
}

/**
 * Only the top corners are rounded, since the panel sits against the bottom of the screen.
 */
private val PANEL_SHAPE = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp)

// Bottom panel for the current field: missing-fields note, position and requirement
// badge, navigation arrows, title, input and the primary action button.
@Composable
fun SignatureFieldPanelView(panel: SignatureFieldPanel, actions: SignatureActions, modifier: Modifier = Modifier) {
    val palette = signaturePalette()
    val bank = bankPalette()
    val field = panel.field
    // Shadow strength follows the same dark-background test as the palette: 50% black on dark
    // themes, 8% on light ones.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(30.dp, PANEL_SHAPE, ambientColor = Color.Black.copy(alpha = if (ThemeManager.background.luminance() < 0.5f) 0.5f else 0.08f), spotColor = Color.Black.copy(alpha = if (ThemeManager.background.luminance() < 0.5f) 0.5f else 0.08f))
            .background(ThemeManager.background, PANEL_SHAPE)
            .drawBehind {
                // A one-pixel-wide hairline drawn at y = 0.5 along the top edge, inset 20dp from
                // each side.
                val lineInset = 20.dp.toPx()
                drawLine(ThemeManager.pillText.copy(alpha = 0.1f), Offset(lineInset, 0.5f), Offset(size.width - lineInset, 0.5f), strokeWidth = 1.dp.toPx())
            }
            .padding(start = 17.dp, end = 17.dp, top = 14.dp, bottom = if (panel.keyboard) 12.dp else 26.dp)
            .testTag("signature-field-panel"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Note while required fields remain.
        if (panel.missing > 0) {
            // Shown only while panel.missing is above zero.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(palette.errorTint, RoundedCornerShape(11.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SignatureIcon(SignatureGlyph.ALERT, 16.dp, palette.error)
                // The missing count serves both to choose the plural form and as the number in the
                // text.
                Text(
                    pluralStringResource(R.plurals.didit_signature_fields_left, panel.missing, panel.missing),
                    style = boardText(13.5.sp, 19.sp, (-0.25).sp, FontWeight.Medium), color = palette.error,
                )
            }
        }

        // Header row: position text, a source/requirement tag, then the previous and next arrows
        // pushed to the far end.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // position is a pair used as the first and second format arguments; when it is null,
            // the "not a step" text is shown instead.
            val position = panel.position
            Text(
                position?.let { stringResource(R.string.didit_signature_fields_position, it.first, it.second) }
                    ?: stringResource(R.string.didit_signature_fields_not_a_step),
                style = boardText(12.75.sp, 17.sp, 0.sp, FontWeight.Medium).copy(fontFeatureSettings = "tnum"),
                color = ThemeManager.surface1,
            )
            // Tag: locked to verified data / optional / required.
            val (tagRes, tagBg, tagColor) = when {
                // Read-only is checked before required, so a locked field shows where its value
                // comes from even when it is also required.
                field.readOnly -> Triple(
                    when (valueSource(field)) {
                        ValueSource.ID -> R.string.didit_signature_fields_from_id
                        // Both contact and company sources read as verified; date-signed and
                        // session sources fall to the automatic text.
                        ValueSource.CONTACT, ValueSource.COMPANY -> R.string.didit_signature_fields_verified
                        else -> R.string.didit_signature_fields_automatic
                    },
                    ThemeManager.surface2, ThemeManager.surface1,
                )
                // Only editable required fields get the tinted badge; optional ones share the
                // neutral grey of locked ones.
                field.required -> Triple(R.string.didit_signature_fields_required, bank.tint10, bank.ink)
                else -> Triple(R.string.didit_signature_fields_optional, ThemeManager.surface2, ThemeManager.surface1)
            }
            // The pill is 20dp tall with a 20sp line height, which keeps the single line
            // vertically centred.
            Text(
                stringResource(tagRes),
                modifier = Modifier
                    .height(20.dp)
                    .background(tagBg, CircleShape)
                    .padding(horizontal = 7.dp),
                style = boardText(11.5.sp, 20.sp, 0.sp, FontWeight.SemiBold), color = tagColor,
            )
            // The weighted spacer absorbs the spare width, pushing both arrows to the right edge.
            Spacer(Modifier.weight(1f))
            // Up moves to the previous field (-1) and down to the next (+1); the controller
            // decides where each step lands.
            PanelArrow(SignatureGlyph.CHEVRON_UP, stringResource(R.string.didit_signature_fields_previous)) { actions.moveField(-1) }
            PanelArrow(SignatureGlyph.CHEVRON_DOWN, stringResource(R.string.didit_signature_fields_next_field)) { actions.moveField(1) }
        }

        // pullUp tightens the 12dp column spacing above and below the title by 4dp.
        Text(panel.title, modifier = Modifier.pullUp(), style = boardText(17.sp, 22.sp, (-0.5).sp, FontWeight.SemiBold), color = ThemeManager.primary)

        PanelInput(panel, actions)

        // Mark fields not yet adopted offer "adopt and sign/initial"; adopted but unfilled ones
        // offer "sign/initial here"; every other case is a plain Next. The same nextField action
        // runs in every case.
        val buttonLabel = when {
            field.type.isMark() && !panel.adopted ->
                if (field.type == SignatureFieldType.SIGNATURE) R.string.didit_signature_fields_adopt_and_sign
                else R.string.didit_signature_fields_adopt_and_initial
            field.type.isMark() && !field.filled ->
                if (field.type == SignatureFieldType.SIGNATURE) R.string.didit_signature_fields_sign_here
                else R.string.didit_signature_fields_initial_here
            else -> R.string.didit_signature_fields_next
        }
        // panel.ready and panel.busy are passed straight through to the button as its fourth and
        // fifth arguments.
        PrimaryButton(
            stringResource(buttonLabel),
            actions::nextField,
            Modifier.fillMaxWidth().height(47.dp),
            panel.ready, panel.busy,
            boardText(17.sp, 20.74.sp, (-0.84).sp, FontWeight.Medium),
        )
    }
}

/**
 * Chooses the panel's input for the current field. Branches are tested in order, so a read-only
 * mark or checkbox shows the locked notice and never its own input. Every branch shows the field
 * problem, when there is one, as error-coloured text below the input.
 */
@Composable
private fun PanelInput(
    panel: SignatureFieldPanel,
    actions: SignatureActions,
) {
    val field = panel.field
    val palette = signaturePalette()
    val boardPalette = bankPalette()
    val shape = RoundedCornerShape(12.5.dp)
    val helpStyle = boardText(12.75.sp, 17.sp, 0.sp)
    // Help lines are pulled up 4dp to sit closer to the input above them.
    val help: @Composable (String, Color) -> Unit = { text, color ->
        Text(text, modifier = Modifier.pullUp(), color = color, style = helpStyle)
    }

    // The problem text is resolved once here and used both to colour borders and as the message
    // below the input.
    val problem = panel.error?.let { problemText(field, it) }
    // Captured during composition so the editor's dispose callback can clear focus later.
    val focusManager = LocalFocusManager.current

    when {
        // Read-only field: locked notice with a lock icon, followed by help text.
        field.readOnly -> {
            // The locked row is fixed at 51dp, the same height as the text and date inputs, so
            // switching fields keeps the panel height steady.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(51.dp)
                        .background(ThemeManager.surface2, shape)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no locked value, the "not available" text appears in the muted colour
                    // instead of normal text colour.
                    Text(
                        text = panel.locked ?: stringResource(R.string.didit_signature_fields_not_available),
                        modifier = Modifier.weight(1.0f),
                        color = if (panel.locked != null) {
                            ThemeManager.pillText
                        } else {
                            ThemeManager.surface1
                        },
                        style = boardText(17.sp, 22.sp, (-0.425).sp, FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    SignatureIcon(SignatureGlyph.LOCK, size = 17.dp, color = ThemeManager.surface1, strokeWidth = 1.8f)
                }
                // The hint names where the value comes from; see lockedHelp.
                Text(
                    text = lockedHelp(field),
                    color = ThemeManager.surface1,
                    style = helpStyle,
                )
            }
        }

        // The whole row is the toggle target; the box and text are only visuals.
        field.type == SignatureFieldType.CHECKBOX -> {
            val checked = field.checked
            val boxShape = RoundedCornerShape(7.dp)
            // Toggling is disabled while the panel is busy, and onCheckedChange calls the
            // controller only when the new value differs from the field's.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ThemeManager.surface2, shape)
                    .then(
                        if (problem != null) Modifier.border(1.5.dp, palette.error, shape) else Modifier,
                    )
                    .toggleable(
                        value = checked,
                        enabled = !panel.busy,
                        role = Role.Checkbox,
                        onValueChange = { onCheckedChange(actions, field, it) },
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The box is nudged down 1dp to line up with the first text line, since the row is
                // top-aligned for wrapped text.
                Box(
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .size(24.dp)
                        .background(if (checked) ThemeManager.button1 else Color.Transparent, boxShape)
                        .then(
                            if (checked) Modifier
                            else Modifier.border(1.5.dp, ThemeManager.surface1, boxShape),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The tick is drawn only when checked; an unchecked box shows its outline
                    // instead.
                    if (checked) {
                        SignatureIcon(
                            SignatureGlyph.CHECK,
                            size = 14.dp,
                            color = ThemeManager.buttonText1,
                            strokeWidth = 3.0f,
                        )
                    }
                }
                Text(
                    stringResource(R.string.didit_signature_fields_checkbox_confirm),
                    color = ThemeManager.pillText,
                    style = boardText(15.sp, 21.sp, (-0.35).sp),
                )
            }
            problem?.let { help(it, palette.error) }
        }

        // Mark not adopted yet: the whole 96dp area opens the adopt flow.
        field.type.isMark() && !panel.adopted -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .background(boardPalette.tint10, shape)
                    .border(
                        1.5.dp,
                        if (problem != null) palette.error else ThemeManager.button1.copy(alpha = 0.45f),
                        shape,
                    )
                    .clickable(role = Role.Button, onClick = actions::openAdopt),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Signature fields show the signature glyph; initials fields show the pencil.
                SignatureIcon(
                    if (field.type == SignatureFieldType.SIGNATURE) SignatureGlyph.SIGNATURE else SignatureGlyph.PENCIL,
                    size = 20.dp,
                    color = boardPalette.ink,
                    strokeWidth = 1.8f,
                )
                Text(
                    stringResource(
                        if (field.type == SignatureFieldType.SIGNATURE) {
                            R.string.didit_signature_fields_tap_signature
                        } else {
                            R.string.didit_signature_fields_tap_initials
                        },
                    ),
                    color = boardPalette.ink,
                    style = boardText(17.sp, 22.sp, (-0.5).sp, FontWeight.Medium),
                )
            }
            // Help text names what still needs adopting; the last branch covers initials only and
            // also the case where neither flag is set.
            help(
                stringResource(
                    when {
                        panel.needsSignature && panel.needsInitials -> R.string.didit_signature_fields_adopt_help
                        panel.needsSignature -> R.string.didit_signature_fields_adopt_help_signature
                        else -> R.string.didit_signature_fields_adopt_help_initials
                    },
                ),
                ThemeManager.surface1,
            )
            problem?.let { help(it, palette.error) }
        }

        // Adopted mark: the mark on a white sheet, with a Change link.
        field.type.isMark() -> {
            // Adopted mark: shown on a white sheet whatever the theme, with the border turning to
            // the error colour when there is a problem.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .background(Color.White, shape)
                    .border(1.dp, if (problem != null) palette.error else palette.line, shape)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // With panel.mark null, SignatureMarkView falls back to panel.image, or to a
                // placeholder square when both are null.
                SignatureMarkView(panel.mark, Modifier.fillMaxSize(), bitmap = panel.image)
            }
            problem?.let { help(it, palette.error) }
            // The caption row sits under the sheet, pulled up 4dp, with "Change" at the right
            // reopening the adopt flow.
            Row(
                Modifier.fillMaxWidth().pullUp(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(
                        if (field.type == SignatureFieldType.SIGNATURE) {
                            R.string.didit_signature_fields_your_signature
                        } else {
                            R.string.didit_signature_fields_your_initials
                        },
                    ),
                    modifier = Modifier.weight(1.0f),
                    color = ThemeManager.surface1,
                    style = boardText(12.75.sp, OPEN_HELP_LINE, 0.sp),
                )
                Text(
                    stringResource(R.string.didit_signature_fields_change),
                    modifier = Modifier.clickable(role = Role.Button, onClick = actions::openAdopt),
                    color = ThemeManager.accentText,
                    style = boardText(12.75.sp, OPEN_HELP_LINE, 0.sp, FontWeight.Medium),
                )
            }
        }

        // Date fields use the platform date picker instead of typing; the value stays as an ISO
        // day string.
        field.type == SignatureFieldType.DATE -> {
            // Picking is disabled while the panel is busy.
            DateInput(
                field = field,
                value = panel.text,
                error = problem != null,
                interactive = !panel.busy,
                onDate = { onDateChanged(actions, field, it) },
            )
            problem?.let { help(it, palette.error) }
        }

        // Free text: an inline editor that takes focus when shown.
        else -> {
            // A new requester per field id, so moving to another text field gets a fresh requester
            // and fresh focus.
            val focusRequester = remember(field.id) { FocusRequester() }
            // Focus is requested once after composition for each field id, which raises the
            // keyboard as soon as the editor appears.
            LaunchedEffect(field.id) { focusRequester.requestFocus() }
            // Release focus when the editor leaves the composition.
            DisposableEffect(field.id) { onDispose { focusManager.clearFocus(force = true) } }
            // The editor box and the problem text are stacked 6dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(51.dp)
                        .background(ThemeManager.surface2, shape)
                        .border(
                            1.5.dp,
                            if (problem != null) palette.error else ThemeManager.button1,
                            shape,
                        )
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    val style = boardText(17.sp, 22.sp, (-0.425).sp, FontWeight.Medium)
                    val placeholder = field.placeholder
                    // The placeholder shows under the editor only while the controller's text is
                    // empty; the editor is drawn over it in the same Box.
                    if (panel.text.isEmpty() && placeholder != null) {
                        Text(placeholder, color = ThemeManager.secondary, style = style, maxLines = 1)
                    }
                    // Local editor state is reset per field id, with the cursor placed after any
                    // existing text.
                    val state = remember(field.id) {
                        mutableStateOf(TextFieldValue(panel.text, TextRange(panel.text.length)))
                    }
                    // Authoritative text, cursor from local state.
                    val displayed = state.value.copy(text = panel.text)
                    // The text always comes from the controller's panel.text, with only the
                    // selection taken from local state, so text the controller changes or rejects
                    // is what gets shown.
                    BasicTextField(
                        value = displayed,
                        onValueChange = { incoming ->
                            onEditorValueChange(panel, actions, field, state, incoming)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .testTag("signature-field-editor")
                            .semantics { contentDescription = panel.title },
                        textStyle = style.copy(color = ThemeManager.pillText),
                        cursorBrush = SolidColor(ThemeManager.button1),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Next,
                        ),
                        keyboardActions = KeyboardActions(onNext = { actions.nextField() }),
                    )
                }
                // Unlike other branches, this error line uses the wider OPEN_HELP_LINE height and
                // is not pulled up.
                problem?.let {
                    Text(it, color = palette.error, style = boardText(12.75.sp, OPEN_HELP_LINE, 0.sp))
                }
            }
        }
    }
}

/**
 * Shows the current ISO value formatted for the field, or the field's date format as a placeholder
 * when empty, and opens a themed DatePickerDialog on tap. The picked day is sent back as
 * "yyyy-MM-dd".
 */
@Composable
private fun DateInput(field: SignatureFormField, value: String, error: Boolean, interactive: Boolean, onDate: (String) -> Unit) {
    // Context for creating the dialog; colours for the border and picker are read from the theme
    // during composition.
    val context = LocalContext.current
    val colors = signaturePalette()
    val shape = RoundedCornerShape(12.5.dp)
    // Dialog colors as ARGB: background, accent, secondary text
    val pickerTheme = Triple(
        ThemeManager.background.toArgb(),
        ThemeManager.button1.toArgb(),
        ThemeManager.secondary.toArgb(),
    )
    // Used as the row's accessibility description.
    val fieldTitle = fieldTitle(field)
    val borderColor = if (error) colors.error else ThemeManager.button1
    // The calendar starts on the current value when it parses, otherwise on the device's current
    // day. The picker's month is zero-based, so month + 1 is written: month index 0 becomes "01".
    // Bounds from the field rules are applied only when they parse as ISO days.
    val showPicker = {
        val calendar = Calendar.getInstance()
        isoDay(value)?.let { calendar.time = it }
        val dialog = DatePickerDialog(
            context,
            { _, year, month, day ->
                onDate(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        )
        isoDay(field.rules.min)?.let { dialog.datePicker.minDate = it.time }
        isoDay(field.rules.max)?.let { dialog.datePicker.maxDate = it.time }
        applySdkThemeToDialog(dialog, pickerTheme.first, pickerTheme.second, pickerTheme.third)
        dialog.show()
    }
    // Drawing modifiers come first, so the background and border cover the whole 51dp row.
    val fieldVisuals = Modifier
        .fillMaxWidth()
        .height(51.dp)
        .background(ThemeManager.surface2, shape)
        .border(1.5.dp, borderColor, shape)
    // clickable comes before padding, so the touch target includes the 16dp insets; the test tag
    // matches the free-text editor's.
    val fieldSemantics = Modifier
        .clickable(enabled = interactive, role = Role.Button, onClick = showPicker)
        .padding(horizontal = 16.dp)
        .testTag("signature-field-editor")
        .semantics { contentDescription = fieldTitle }
    Row(
        modifier = fieldVisuals.then(fieldSemantics),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // ifEmpty turns an empty value into null, selecting the date-format placeholder, which is
        // shown in the secondary colour.
        Text(
            text = value.ifEmpty { null }?.let { formatFieldDate(it, field.dateFormat) } ?: field.dateFormat,
            modifier = Modifier.weight(1f),
            style = boardText(17.sp, 22.sp, (-0.425).sp, FontWeight.Medium),
            color = if (value.isEmpty()) ThemeManager.secondary else ThemeManager.pillText,
        )
        // Calendar icon at the row's right end, the same size and stroke as the lock in the
        // read-only row.
        SignatureIcon(SignatureGlyph.CALENDAR, 17.dp, ThemeManager.surface1, 1.8f)
    }
}

/**
 * Parses only strict "yyyy-MM-dd" text; lenient parsing is off, so a month of 13 fails rather than
 * rolling into the next year. Null input, unparseable text and parse exceptions all give null.
 */
private fun isoDay(value: String?): Date? = value?.let {
    runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(it)
    }.getOrNull()
}

// Shadowed pill-shaped chip with a zoom icon and label.
@Composable
fun ZoomHint(modifier: Modifier) {
    // A 30dp pill with a light 12% shadow, a zoom icon and a label, sized to its content.
    Row(
        modifier
            .height(30.dp)
            .shadow(3.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.12f), spotColor = Color.Black.copy(alpha = 0.12f))
            .background(ThemeManager.background, CircleShape)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SignatureIcon(SignatureGlyph.ZOOM, 14.dp, ThemeManager.surface1, 1.9f)
        Text(stringResource(R.string.didit_signature_fields_zoom), color = ThemeManager.surface1, style = boardText(12.75.sp, 17.sp, 0.sp, FontWeight.Medium))
    }
}

/**
 * Round 32dp navigation button used for the previous and next arrows in the panel header.
 */
@Composable
private fun PanelArrow(glyph: SignatureGlyph, contentDescription: String, onClick: () -> Unit) {
    // The description is set directly on the clickable box, since the icon inside carries none.
    Box(
        Modifier
            .size(32.dp)
            .background(ThemeManager.surface2, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        SignatureIcon(glyph, 16.dp, ThemeManager.primary)
    }
}

/** Localized, actionable text for a field's current problem. */
@Composable
fun problemText(field: SignatureFormField, problem: SignatureFieldProblem): String = when (problem) {
    // Maps each problem to one message; length problems interpolate the field's limit.
    SignatureFieldProblem.REQUIRED -> stringResource(R.string.didit_signature_fields_error_required)
    // minLength selects the plural form and is also the number shown; TOO_LONG does the same with
    // maxLength.
    SignatureFieldProblem.TOO_SHORT -> pluralStringResource(
        R.plurals.didit_signature_fields_error_too_short,
        field.rules.minLength,
        field.rules.minLength,
    )
    SignatureFieldProblem.TOO_LONG -> pluralStringResource(
        R.plurals.didit_signature_fields_error_too_long,
        field.rules.maxLength,
        field.rules.maxLength,
    )
    SignatureFieldProblem.PATTERN -> stringResource(R.string.didit_signature_fields_error_pattern)
    SignatureFieldProblem.DATE_RANGE -> stringResource(R.string.didit_signature_fields_error_date_range)
    SignatureFieldProblem.TYPED_TEXT -> stringResource(R.string.didit_signature_fields_error_typed_text)
    SignatureFieldProblem.IMAGE -> stringResource(R.string.didit_signature_fields_error_image)
    SignatureFieldProblem.REFUSED -> stringResource(R.string.didit_signature_fields_error_refused)
    SignatureFieldProblem.CONNECTION -> stringResource(R.string.didit_signature_fields_connection)
}

/**
 * Classify where a locked field's value comes from, in precedence order: signing
 * date fields always read as "set to the signing date" whatever their source; then
 * ID-backed fields come from the ID; then contact/company fields.
 * Anything else is the signing session's own identity.
 */
private fun valueSource(field: SignatureFormField): ValueSource = when {
    // Sources are compared as exact strings, so any other value, including null, falls through to
    // SESSION.
    field.type == SignatureFieldType.DATE_SIGNED -> ValueSource.DATE
    field.source == "identity" -> ValueSource.ID
    field.source == "contact" -> ValueSource.CONTACT
    field.source == "company" -> ValueSource.COMPANY
    else -> ValueSource.SESSION
}

/**
 * The hint shown under a locked prefilled field, naming where its value comes
 * from — the signing session, a contact, a company or an ID — and the app name
 * when one is set. Without an app name the generic sentence is used.
 */
@Composable
private fun lockedHelp(field: SignatureFormField): String {
    // A blank app name counts as no app name and selects the generic text.
    val appName = ThemeManager.appName?.takeIf { it.isNotBlank() }
    // Each source maps to a pair of strings: one with the app name as its argument and a generic
    // one without it.
    val (withAppName, generic) = when (valueSource(field)) {
        // Signing-date fields return at once with a single text that takes no app name.
        ValueSource.DATE -> return stringResource(R.string.didit_signature_fields_date_help)
        ValueSource.ID ->
            R.string.didit_signature_fields_from_id_help to R.string.didit_signature_fields_from_id_help_generic
        ValueSource.CONTACT ->
            R.string.didit_signature_fields_contact_help to R.string.didit_signature_fields_contact_help_generic
        ValueSource.COMPANY ->
            R.string.didit_signature_fields_company_help to R.string.didit_signature_fields_company_help_generic
        ValueSource.SESSION ->
            R.string.didit_signature_fields_prefilled_help to R.string.didit_signature_fields_prefilled_help_generic
    }
    // The app-name version is used only when a non-blank name exists.
    return appName?.let { stringResource(withAppName, it) } ?: stringResource(generic)
}

/** "Signature on page N" / "Initials on page N" / the field's label. */
@Composable
fun fieldTitle(field: SignatureFormField): String = when (field.type) {
    // Pages are zero-based in the field, so page 0 reads as page 1.
    SignatureFieldType.SIGNATURE -> stringResource(R.string.didit_signature_fields_signature_on_page, field.page + 1)
    SignatureFieldType.INITIALS -> stringResource(R.string.didit_signature_fields_initials_on_page, field.page + 1)
    else -> field.label.ifBlank {
        // Reached only when the label is blank; TEXT and any type not listed fall to the generic
        // text label.
        when (field.type) {
            SignatureFieldType.DATE_SIGNED -> stringResource(R.string.didit_signature_fields_date_signed)
            SignatureFieldType.DATE -> stringResource(R.string.didit_signature_field_date)
            SignatureFieldType.FULL_NAME -> stringResource(R.string.didit_signature_adopt_full_name)
            SignatureFieldType.EMAIL -> stringResource(R.string.didit_signature_field_email)
            SignatureFieldType.CHECKBOX -> stringResource(R.string.didit_signature_field_checkbox)
            SignatureFieldType.DATA -> stringResource(R.string.didit_signature_field_data)
            else -> stringResource(R.string.didit_signature_field_text)
        }
    }
}

/** "yyyy-MM-dd" formatted to the field's [formatFieldDate] date_format. */
fun signingDate(field: SignatureFormField, now: Long): String =
    formatFieldDate(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now)), field.dateFormat)

/** A stable Compose test tag for a field id. */
fun fieldTag(id: String): String = "signature-field-$id"

/**
 * Pull the content up by 4dp and shrink its reported height to match. The
 * negative top inset is realized through the measure+layout, since Compose
 * padding can't go negative.
 */
private fun Modifier.pullUp(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Example: at density 2 the pull is 8px, so content measured 40px tall reports 32px and is
    // drawn 8px higher.
    val pull = 4.dp.roundToPx()
    // coerceAtLeast(0) keeps the reported height non-negative for content shorter than the pull.
    layout(placeable.width, (placeable.height - pull).coerceAtLeast(0)) {
        placeable.place(0, -pull)
    }
}

/** Stores the edited value of the panel's text input. */
private fun panelInputSetValue(text: MutableState<TextFieldValue>, value: TextFieldValue) {
    // Replaces the whole value, text and selection together.
    text.value = value
}

/** The checkbox row flips its field; the controller owns the ticked state. */
private fun onCheckedChange(actions: SignatureActions, field: SignatureFormField, checked: Boolean) {
    // Duplicate callbacks reporting the state the field already has do nothing.
    if (checked != field.checked) actions.toggleField(field.id)
}

/** Stores the ISO day picked for a date field. */
private fun onDateChanged(actions: SignatureActions, field: SignatureFormField, date: String) {
    // The string is the ISO "yyyy-MM-dd" day built by DateInput.
    actions.editField(field.id, date)
}

/** Keeps the editor's cursor locally and sends changed text to the controller. */
private fun onEditorValueChange(
    panel: SignatureFieldPanel,
    actions: SignatureActions,
    field: SignatureFormField,
    state: MutableState<TextFieldValue>,
    incoming: TextFieldValue,
) {
    // Every incoming value is stored, so cursor and selection moves stay local.
    panelInputSetValue(state, incoming)
    // Only real text changes reach the controller; a cursor move alone sends nothing.
    if (incoming.text != panel.text) actions.editField(field.id, incoming.text)
}
