/*
 * Shows a country's flag as a circular image fetched from a URL, falling back to a plain circle in
 * the theme's line color when no URL exists, while loading, or when loading fails.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun RemoteFlagView(
    countryCode: String,
    size: Dp = 24.dp,
    selected: Boolean = false,
    modifier: Modifier = Modifier
) {
    val url = CountryUtils.getFlagUrl(countryCode)
    // A null URL skips loading and shows the placeholder with the caller's modifier.
    if (url == null) {
        FlagPlaceholder(size, modifier)
        return
    }

    SubcomposeAsyncImage(
        model = url,
        contentDescription = "Flag of $countryCode",
        contentScale = ContentScale.Crop,
        loading = { FlagPlaceholder(size) },
        error = { FlagPlaceholder(size) },
        modifier = modifier
            .size(size)
            .clip(CircleShape)
    )
}

@Composable
private fun FlagPlaceholder(size: Dp, modifier: Modifier = Modifier) {
    // Clipping before background keeps the fill circular.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(ThemeManager.line)
    )
}
