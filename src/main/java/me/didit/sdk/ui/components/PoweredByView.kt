/*
 * Renders one centered row with a caption followed by a logo, with the text, style and color
 * defaulting to a string resource and the current flow theme. On each composition, isWhiteLabel()
 * picks the logo: AppLogoSmall when it is true, otherwise DiditLogo at 20 dp.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.flow.isWhiteLabel
import me.didit.sdk.ui.screens.DiditLogo
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * Tiny "Powered by [logo]" strip.
 *
 * - In white-label mode the app logo is shown instead of the Didit logo.
 */
@Composable
fun PoweredByView(
    modifier: Modifier = Modifier,
    text: String = stringResource(R.string.didit_common_powered_by),
    style: TextStyle = FlowType.caption,
    color: Color = FlowColors.current.textSubtle,
) {
    // fillMaxWidth combined with spacedBy(…, CenterHorizontally) keeps the text and logo together,
    // 6 dp apart, in the middle of the full-width row. heightIn gives the strip at least 24 dp
    // even when its content is shorter.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, color = color, style = style)

        if (isWhiteLabel()) {
            AppLogoSmall()
        } else {
            DiditLogo(size = 20.dp)
        }
    }
}
