package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.bankPalette
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.signature.SignatureActions
import me.didit.sdk.features.signature.SignatureFieldType
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Only the top corners are rounded, because the panel sits at the bottom edge.
 */
private val PANEL_SHAPE = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp)

// Bottom panel for the current field: missing-fields note, position and requirement
// badge, navigation arrows, title, input and the primary action button.
@Composable
fun SignatureFieldPanelView(panel: SignatureFieldPanel, actions: SignatureActions, modifier: Modifier = Modifier) {
    val palette = signaturePalette()
    val bank = bankPalette()
    val field = panel.field
    // The shadow is much stronger on a dark background (luminance below 0.5: alpha 0.5 against
    // 0.08), since a faint shadow would not show there.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(30.dp, PANEL_SHAPE, ambientColor = Color.Black.copy(alpha = if (ThemeManager.background.luminance() < 0.5f) 0.5f else 0.08f), spotColor = Color.Black.copy(alpha = if (ThemeManager.background.luminance() < 0.5f) 0.5f else 0.08f))
            .background(ThemeManager.background, PANEL_SHAPE)
            .drawBehind {
                val lineInset = 20.dp.toPx()
                // The line sits at y = 0.5 px along the panel's top edge.
                drawLine(ThemeManager.pillText.copy(alpha = 0.1f), Offset(lineInset, 0.5f), Offset(size.width - lineInset, 0.5f), strokeWidth = 1.dp.toPx())
            }
            .padding(start = 17.dp, end = 17.dp, top = 14.dp, bottom = if (panel.keyboard) 12.dp else 26.dp)
            .testTag("signature-field-panel"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Note while required fields remain.
        if (panel.missing > 0) {
            // Shown only while required fields remain. The count is both the plural quantity and
            // the format argument.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(palette.errorTint, RoundedCornerShape(11.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SignatureIcon(SignatureGlyph.ALERT, 16.dp, palette.error)
                Text(
                    pluralStringResource(R.plurals.didit_signature_fields_left, panel.missing, panel.missing),
                    style = boardText(13.5.sp, 19.sp, (-0.25).sp, FontWeight.Medium), color = palette.error,
                )
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val position = panel.position
            // With no position the field is not counted as a step. Tabular digits ("tnum") keep
            // the width steady as the numbers change.
            Text(
                position?.let { stringResource(R.string.didit_signature_fields_position, it.first, it.second) }
                    ?: stringResource(R.string.didit_signature_fields_not_a_step),
                style = boardText(12.75.sp, 17.sp, 0.sp, FontWeight.Medium).copy(fontFeatureSettings = "tnum"),
                color = ThemeManager.surface1,
            )
            // Tag: locked to verified data / optional / required.
            val (tagRes, tagBg, tagColor) = when {
                // Read-only is checked before required, so a read-only required field shows its
                // value source rather than the required tag.
                field.readOnly -> Triple(
                    when (valueSource(field)) {
                        ValueSource.ID -> R.string.didit_signature_fields_from_id
                        ValueSource.CONTACT, ValueSource.COMPANY -> R.string.didit_signature_fields_verified
                        else -> R.string.didit_signature_fields_automatic
                    },
                    ThemeManager.surface2, ThemeManager.surface1,
                )
                field.required -> Triple(R.string.didit_signature_fields_required, bank.tint10, bank.ink)
                else -> Triple(R.string.didit_signature_fields_optional, ThemeManager.surface2, ThemeManager.surface1)
            }
            Text(
                stringResource(tagRes),
                modifier = Modifier
                    .height(20.dp)
                    .background(tagBg, CircleShape)
                    .padding(horizontal = 7.dp),
                style = boardText(11.5.sp, 20.sp, 0.sp, FontWeight.SemiBold), color = tagColor,
            )
            // Pushes the arrows to the end of the row.
            Spacer(Modifier.weight(1f))
            // Steps -1 and +1 move to the previous and next field.
            PanelArrow(SignatureGlyph.CHEVRON_UP, stringResource(R.string.didit_signature_fields_previous)) { actions.moveField(-1) }
            PanelArrow(SignatureGlyph.CHEVRON_DOWN, stringResource(R.string.didit_signature_fields_next_field)) { actions.moveField(1) }
        }

        Text(panel.title, modifier = Modifier.pullUp(), style = boardText(17.sp, 22.sp, (-0.5).sp, FontWeight.SemiBold), color = ThemeManager.primary)

        PanelInput(panel, actions)

        // Branch order matters: a mark field first asks to adopt, then to place the mark, and only
        // then says next. Any mark type other than SIGNATURE gets the initials wording.
        val buttonLabel = when {
            field.type.isMark && !panel.adopted ->
                if (field.type == SignatureFieldType.SIGNATURE) R.string.didit_signature_fields_adopt_and_sign
                else R.string.didit_signature_fields_adopt_and_initial
            field.type.isMark && !field.filled ->
                if (field.type == SignatureFieldType.SIGNATURE) R.string.didit_signature_fields_sign_here
                else R.string.didit_signature_fields_initial_here
            else -> R.string.didit_signature_fields_next
        }
        // ready and busy are passed by position after the text style slot, so their order must
        // match PrimaryButton's parameters.
        PrimaryButton(
            stringResource(buttonLabel),
            actions::nextField,
            Modifier.fillMaxWidth().height(47.dp),
            panel.ready, panel.busy,
            boardText(17.sp, 20.74.sp, (-0.84).sp, FontWeight.Medium),
        )
    }
}
