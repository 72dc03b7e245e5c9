/*
 * Renders a controlled search input for the bank screens: the caller holds the text and gets every
 * edit through onValueChange, including the empty string sent by the clear button. Colors are read
 * from ThemeManager when the field composes. The only fixed color is the placeholder gray.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

// Draws a rounded bar with a search icon, a placeholder text when the value is empty,
// the editable input, and a clear button when the value is not empty.
@Composable
fun BankSearchField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
) {
    // The top padding comes before the background, so the 4dp gap sits outside the rounded
    // surface. The start padding comes after it, so the surface spans the full width while the
    // content is inset by 15dp.
    Row(
        modifier =
            Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .heightIn(min = 51.dp)
                .background(ThemeManager.surface2, RoundedCornerShape(12.5.dp))
                .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon is decorative, so it has no content description. It uses the pill text color at
        // half alpha.
        Icon(
            painterResource(R.drawable.didit_ic_bank_search),
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = ThemeManager.pillText.copy(alpha = 0.5f),
        )
        // weight(1f) gives the input all the width left over by the icon and the trailing element.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(start = 13.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder is drawn in the same Box, underneath the field. Its semantics are
            // cleared so screen readers don't announce it twice, because the field already carries
            // the placeholder as its content description.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    modifier = Modifier.clearAndSetSemantics { },
                    color = SEARCH_PLACEHOLDER,
                    style = boardText(14.875.sp, 21.25.sp, 0.sp),
                )
            }
            // Because it comes later in the Box, the field draws on top of the placeholder. It
            // uses the same size and line height as the placeholder, but with -0.4sp letter
            // spacing and Medium weight.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = placeholder },
                textStyle = boardText(14.875.sp, 21.25.sp, (-0.4).sp, FontWeight.Medium)
                    .copy(color = ThemeManager.primary),
                singleLine = true,
                cursorBrush = SolidColor(ThemeManager.button1),
            )
        }
        // Tapping the 44dp target passes "" to onValueChange. Once the caller applies it, the
        // placeholder and the spacer return on the next recomposition.
        if (value.isNotEmpty()) {
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clickable(role = Role.Button) { onValueChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.didit_common_cancel),
                    modifier = Modifier.size(18.dp),
                    tint = ThemeManager.surface1,
                )
            }
        } else {
            // The spacer is 44dp tall, matching the clear button, so the row keeps the same height
            // whether or not there is text.
            Spacer(Modifier.size(width = 15.dp, height = 44.dp))
        }
    }
}

/**
 * Fixed gray that is not taken from ThemeManager, so it stays the same across themes.
 */
private val SEARCH_PLACEHOLDER = Color(0xFF9DA1A1)
