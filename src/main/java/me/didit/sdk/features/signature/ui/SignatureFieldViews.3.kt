package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import me.didit.sdk.features.signature.drawMark
import me.didit.sdk.features.signature.SignatureMark

// Draws a signature mark, either as a bitmap image, as a placeholder box, or onto a canvas.
@Composable
fun SignatureMarkView(
    mark: SignatureMark?,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    bitmap: ImageBitmap? = null
) {
    // A non-null mark always wins; the bitmap is drawn only when there is no mark.
    if (mark == null && bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            alignment = if (centered) Alignment.Center else Alignment.CenterStart,
            contentScale = ContentScale.Fit
        )
        return
    }
    if (mark == null) {
        BoxWithConstraints(
            modifier = modifier,
            contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart
        ) {
            // The placeholder is square, sized to the shorter bound: 300×120 constraints give a
            // 120×120 box.
            val placeholderSize = minOf(maxWidth, maxHeight)
            Box(
                modifier = Modifier
                    .size(placeholderSize)
                    .background(Color(0xFFE7E3DA))
            )
        }
        return
    }

    // LocalContext.current can only be read during composition, not inside the Canvas draw lambda,
    // so the context is captured here first.
    val context = LocalContext.current
    Canvas(modifier = modifier) {
        // The colour literal is a Long; toInt() keeps its low 32 bits as ARGB.
        drawMark(
            context = context,
            canvas = drawContext.canvas.nativeCanvas,
            mark = mark,
            width = size.width,
            height = size.height,
            defaultColorArgb = 0xff1b2a4a.toInt(),
            centeredInBox = centered
        )
    }
}
