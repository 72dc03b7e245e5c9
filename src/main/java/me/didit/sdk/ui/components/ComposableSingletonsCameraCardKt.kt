/*
 * Holds one stored composable lambda that draws a 23 dp back-arrow icon whose content description
 * is read from string resources. Kept in an object, so the same lambda instance is reused wherever
 * it is passed as an icon slot.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R

/**
 * Lambda-1 (internal): back arrow rendered as `Color.White`.
 */
@Suppress("FunctionName", "ktlint:standard:backing-property-naming", "unused")
internal object ComposableSingletonsCameraCardKt {
    /**
     * The tint is fixed and not read from ThemeManager, so it does not follow theme colors; the
     * description follows the device locale.
     */
    val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.didit_common_go_back),
            modifier = Modifier.size(23.dp),
            tint = Color.White,
        )
    }
}
