package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.signature.SignatureFormField
import me.didit.sdk.ui.theme.ThemeManager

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
    // Every size here scales with the page: field.box holds fractions of the page, so on a
    // 400dp-wide page one unit is 4dp and the corner radius is 2.8dp.
    val unit = maxWidth / 100                 // one hundredth of the page width; sizes derive from it
    val boxWidth = maxWidth
    val boxHeight = maxHeight
    val colours = ThemeManager.button1

    val shape = RoundedCornerShape(unit * 0.7f)
    // An active field that already shows content gets a translucent white wash rather than the
    // theme tint, so the value stays readable.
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
    val border: Color? = when (look) {
        SignatureFieldLook.ACTIVE -> colours
        SignatureFieldLook.EMPTY -> colours.copy(alpha = 0.6f)
        SignatureFieldLook.ERROR -> FIELD_ERROR
        SignatureFieldLook.FILLED, SignatureFieldLook.PREFILLED -> null
    }
    // Filled and prefilled fields have no border, so their width is zero.
    val borderWidth = unit * when (look) {
        SignatureFieldLook.ACTIVE -> 0.3f
        SignatureFieldLook.ERROR -> 0.3f
        SignatureFieldLook.EMPTY -> 0.16f
        SignatureFieldLook.FILLED, SignatureFieldLook.PREFILLED -> 0f
    }
    val glow = when (look) {
        SignatureFieldLook.ACTIVE -> colours.copy(alpha = 0.16f)
        SignatureFieldLook.ERROR -> FIELD_ERROR.copy(alpha = 0.12f)
        else -> null
    }
    val ink = when (look) {
        // The theme colour is used only for placeholder labels. Entered values are always drawn in
        // paper ink.
        SignatureFieldLook.ACTIVE -> if (shows is SignatureFieldShows.Label) colours else PAPER_INK
        SignatureFieldLook.EMPTY -> if (shows is SignatureFieldShows.Label) colours else PAPER_INK
        SignatureFieldLook.ERROR -> FIELD_ERROR_INK
        else -> PAPER_INK
    }

    Box(
        modifier = Modifier
            .offset(x = boxWidth * field.box.x, y = boxHeight * field.box.y)
            .size(width = boxWidth * field.box.width, height = boxHeight * field.box.height)
            .testTag(fieldTag(field.id))
            .drawBehind {
                // The halo spreads one unit past every edge, and its corner radius grows by the
                // same amount so its curve stays concentric with the field's corner. It is drawn
                // before the background so the fill sits on top of it.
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
        when (shows) {
            is SignatureFieldShows.Label -> {
                // Dp.toSp divides by the font scale, so the label stays 1.45 units tall relative
                // to the page whatever the user's font-size setting is.
                val fontSize = with(androidx.compose.ui.platform.LocalDensity.current) { (unit * 1.45f).toSp() }
                // On a 400dp page, fields under 24dp wide show only the glyph.
                if (field.box.width < 0.06f) {
                    // Too narrow for text: only the icon, centred
                    SignatureIcon(
                        getGlyph(field.type), size = unit * 1.8f, tint = ink,
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    Row(
                        modifier = Modifier.padding(horizontal = unit, vertical = 0.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(unit * 0.8f),
                    ) {
                        SignatureIcon(getGlyph(field.type), size = unit * 1.6f, tint = ink)
                        Text(
                            shows.text, color = ink, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = boardText(fontSize, fontSize, 0.sp, FontWeight.Medium),
                            modifier = Modifier.weight(1f, fill = false),
                        )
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
                val fontSize = with(androidx.compose.ui.platform.LocalDensity.current) { (unit * 1.58f).toSp() }
                Row(
                    modifier = Modifier.padding(horizontal = unit, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        shows.text, color = PAPER_INK, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = boardText(fontSize, fontSize * 1.2f, 0.sp),
                        modifier = Modifier.weight(1f),
                    )
                    if (look == SignatureFieldLook.PREFILLED) {
                        SignatureIcon(SignatureGlyph.LOCK, size = unit * 1.5f, tint = LOCK_GREY)
                    }
                }
            }
            // Sized from the shorter side of the field so the tick always fits inside it.
            SignatureFieldShows.Tick -> SignatureIcon(
                SignatureGlyph.CHECK, size = minOf(boxWidth * field.box.width, boxHeight * field.box.height) * 0.78f,
                tint = PAPER_INK, modifier = Modifier.align(Alignment.Center),
            )
            is SignatureFieldShows.Mark -> SignatureMarkView(
                shows.mark, modifier = Modifier.fillMaxSize().padding(horizontal = unit, vertical = unit * 0.4f),
                image = shows.image,
            )
        }
    }
}
