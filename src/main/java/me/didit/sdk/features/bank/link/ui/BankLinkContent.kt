package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.core.graphics.drawable.toBitmap
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankRowIcon
import me.didit.sdk.ui.components.StateIllustration
import me.didit.sdk.ui.components.StateScene

/** The flow's page: the top bar with [progress], then the screen [ui] is on. */
@Composable
internal fun ColumnScope.BankLinkContent(
    ui: BankLinkUiState,
    onClose: () -> Unit,
    progress: LinkProgress?,
    coordinator: BankLinkCoordinator,
) = BankLinkScreenBodyContent(onClose, progress, coordinator, rememberUpdatedState(ui))

/** Row icon of the personal segment. */
@Composable
internal fun PhosphorWallet() = BankRowIcon(R.drawable.didit_ic_vf_wallet)

/** Row icon of the business segment. */
@Composable
internal fun PhosphorBuilding() = BankRowIcon(R.drawable.didit_ic_vf_building)

/** Row icon of a bank account. */
@Composable
internal fun BankAccountIcon() = BankRowIcon(R.drawable.didit_ic_bank)

/** The host app's launcher icon, [size] square with rounded corners. */
@Composable
internal fun BankAppMark(size: Dp) {
    val context = LocalContext.current
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    val icon = remember(context, px) {
        context.packageManager.getApplicationIcon(context.applicationInfo).toBitmap(px, px).asImageBitmap()
    }
    Image(icon, contentDescription = null, modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.30f)))
}

/** The picture above an ended link's copy. */
@Composable
internal fun EndedIllustration() = StateIllustration(StateScene.ERROR)
