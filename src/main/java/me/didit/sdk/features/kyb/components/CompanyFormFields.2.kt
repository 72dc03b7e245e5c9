package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

// ── Enum picker primitives (compact, theme-aware) ───────────────────────────

/** Scrollable list of choices; picking one runs its action, then [onPicked]. */
@Composable
private fun PickerList(
    choices: List<PickerChoice>,
    onPicked: () -> Unit,
) {
    // Clipping comes before the background so its corners are rounded. The 320 dp cap comes before
    // the scroll, so a long list scrolls inside that height. The padding comes after the scroll,
    // so it is part of the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .heightIn(max = 320.dp)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        for (choice in choices) {
            Text(
                text = choice.label,
                color = ThemeManager.pillText,
                fontSize = 14.sp,
                fontWeight = if (choice.isSelected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The choice's own action runs first so the new value is recorded before
                        // onPicked reacts, for example by closing the picker.
                        choice.onPick()
                        onPicked()
                    }
                    .padding(horizontal = DiditDimensions.spacingLG, vertical = 10.dp),
            )
        }
    }
}

@Composable
private fun CompanyFormSection(
    text: String,
) {
    VfLabel(
        text = text,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
}

/** Field label with a subtle "(optional)" trailing when the field is not required. */
@Composable
private fun FieldLabel(
    text: String,
    required: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight lets a long label wrap while the marker keeps its full width.
        Text(
            text = text,
            color = FlowColors.current.textSubtle,
            style = FlowType.rowText,
            modifier = Modifier.weight(1f),
        )
        // Because required defaults to false, every label shows the optional marker unless the
        // caller passes required = true.
        if (!required) {
            Text(
                text = stringResource(R.string.didit_kyb_form_optional),
                color = FlowColors.current.textSubtle,
                style = FlowType.rowText,
            )
        }
    }
}

@Composable
private fun FieldError(error: String?) {
    // A null error draws nothing and reserves no space, so the form shifts when an error appears.
    if (error != null) {
        Text(
            text = error,
            color = Color(0xFFEF4444),
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 8.dp, top = 4.dp),
        )
    }
}
