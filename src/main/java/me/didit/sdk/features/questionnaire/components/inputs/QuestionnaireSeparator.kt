/*
 * Draws a horizontal divider in the theme's surface2 color at half opacity, with spacingMD above
 * and below and no horizontal inset. The caller's modifier comes before this padding in the chain.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireSeparator(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier.padding(
            horizontal = 0.dp,
            vertical = DiditDimensions.spacingMD,
        ),
        color = ThemeManager.surface2.copy(alpha = 0.5f),
    )
}
