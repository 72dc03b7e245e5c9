package me.didit.sdk.ui.components

import androidx.compose.ui.graphics.Color
import me.didit.sdk.ui.theme.FlowColors

/** The tone's tinted fill and its ink in [colors], as (background, foreground). */
fun FlowMarkTone.paint(colors: FlowColors): Pair<Color, Color> = when (this) {
    FlowMarkTone.OK -> colors.successBg to colors.success
    FlowMarkTone.BAD -> colors.dangerBg to colors.danger
    FlowMarkTone.REVIEW -> colors.reviewBg to colors.review
    FlowMarkTone.INFO -> colors.infoBg to colors.info
    FlowMarkTone.NEUTRAL -> colors.neutralBg to colors.neutral
}
