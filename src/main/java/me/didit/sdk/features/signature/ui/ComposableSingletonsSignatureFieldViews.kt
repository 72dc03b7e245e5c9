/*
 * Holds a composable lambda that draws a one-line signed label whose font size scales with the
 * height of its BoxWithConstraints.
 */
package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.boardText

/**
 * This must be used as BoxWithConstraints content, because maxHeight comes from that scope. For
 * example, a 50dp box gives 20dp converted to sp (20sp at font scale 1). boardText then gets 20sp,
 * 24sp (1.2 times that), 0.sp and medium weight.
 */
private val `lambda-1`: @Composable BoxWithConstraintsScope.() -> Unit = {
    // Text size follows 40% of the available box height
    val diditTextSizeSp = with(LocalDensity.current) { (maxHeight * 0.4f).toSp() }

    Text(
        text = stringResource(R.string.didit_signature_signed_label),
        color = Color(0xFF1B2A4A.toInt()),
        maxLines = 1,
        style = boardText(
            diditTextSizeSp,
            diditTextSizeSp * 1.2f,
            0.sp,
            FontWeight.Medium,
        ),
    )
}
