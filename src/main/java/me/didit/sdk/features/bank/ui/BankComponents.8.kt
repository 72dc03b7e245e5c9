package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun BankRowIcon(iconRes: Int) {
    Icon(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.size(21.dp),
        tint = ThemeManager.pillText,
    )
}

@Composable
fun BankMark(name: String, imageUrl: String?, size: Dp = 26.dp) {
    // Corner radius scales with the mark, 30% of size, so 26dp gives about 7.8dp.
    val shape = RoundedCornerShape(size * 0.30f)
    // Initials tile, shown when there is no logo URL and while the logo loads or fails.
    val initialsFallback: @Composable () -> Unit = {
        val initials = BankModel.initials(name)
        val tokens = FlowColors.current
        Box(
            modifier = Modifier
                .size(size)
                .background(tokens.surface3, shape)
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) {
            // With no initials, a landmark icon at 58% of size (about 15dp at 26dp) fills the
            // tile.
            if (initials.isEmpty()) {
                Icon(
                    painter = painterResource(R.drawable.didit_ic_vf_landmark),
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.58f),
                    tint = tokens.heading,
                )
            } else {
                // Only sizes above 26dp get 15sp, however many initials there are. Three or more
                // initials shrink to 8.5sp at 26dp and below, so they fit one line.
                val fontSize = when {
                    size > 26.dp -> 15.sp
                    initials.length > 2 -> 8.5.sp
                    else -> 11.sp
                }
                // Semantics are cleared on the tile, so screen readers skip these initials.
                Text(
                    initials,
                    color = tokens.heading,
                    maxLines = 1,
                    style = boardText(fontSize, if (size > 26.dp) 18.sp else 13.sp, FlowType.tracking((-0.2).sp), FontWeight.Bold),
                )
            }
        }
    }
    val url = imageUrl
    if (url == null) {
        initialsFallback()
    } else {
        // Loading and error both show the same initials tile, so the slot is never blank. The clip
        // gives the logo the tile's corners.
        SubcomposeAsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(shape),
            loading = { initialsFallback() },
            error = { initialsFallback() },
            contentScale = ContentScale.Fit,
        )
    }
}
