/*
 * Renders one footer button from a BankButton, choosing the primary or secondary component by its
 * flag. Before drawing, it measures the label with the same text style the button uses, at the
 * width left inside the horizontal content padding. That lets a label that wraps make the button
 * taller rather than be clipped.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton

/** Footer button whose height grows to fit the measured label, never below [BUTTON_HEIGHT]. */
@Composable
internal fun BoxWithConstraintsScope.BankFooterContent(
    button: BankButton,
    busy: Boolean,
    textMeasurer: TextMeasurer
) {
    // The single style is used both for measuring and for drawing, so the measured height matches
    // the text the button shows.
    val labelSpec = boardText(17.sp, 20.74.sp, (-0.84).sp, FontWeight.Medium)
    val padding = ButtonDefaults.ContentPadding
    val layoutDirection = LocalLayoutDirection.current
    val horizontalPadding = padding
        .calculateLeftPadding(layoutDirection) + padding
        .calculateRightPadding(layoutDirection)
    val verticalPadding = padding.calculateTopPadding() + padding
        .calculateBottomPadding()
    val density = LocalDensity.current
    // coerceAtLeast(0) keeps maxWidth valid when the padding is wider than the container, because
    // Constraints rejects negative sizes.
    val measured = textMeasurer.measure(
        text = button.text,
        style = labelSpec,
        constraints = Constraints(
            maxWidth = with(density) { (maxWidth - horizontalPadding).roundToPx() }.coerceAtLeast(0)
        )
    )
    // For example, a two-line label 40dp tall plus 16dp of vertical padding gives 56dp if that
    // exceeds BUTTON_HEIGHT. A one-line label falls back to BUTTON_HEIGHT.
    val buttonHeight =
        maxOf(BUTTON_HEIGHT, with(density) { measured.size.height.toDp() } + verticalPadding)
    val buttonModifier = Modifier.height(buttonHeight)
    if (button.primary) {
        // While busy, only the button that is showing its own loading state stays clickable. So
        // busy=true with loading=false disables the button even when enabled is true.
        PrimaryButton(
            text = button.text,
            onClick = button.onClick,
            modifier = buttonModifier,
            enabled = button.enabled && (!busy || button.loading),
            loading = button.loading,
            style = labelSpec,
            disabledAlpha = button.disabledAlpha
        )
    } else {
        SecondaryButton(
            text = button.text,
            onClick = button.onClick,
            modifier = buttonModifier,
            enabled = button.enabled && (!busy || button.loading),
            loading = button.loading,
            textStyle = labelSpec
        )
    }
}
