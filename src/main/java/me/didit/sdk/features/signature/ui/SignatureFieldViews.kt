package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.features.signature.SignatureFieldType
import me.didit.sdk.features.signature.SignatureFieldType.*
import me.didit.sdk.ui.components.drawCachedImage
import me.didit.sdk.ui.theme.ThemeManager

const val EDITOR_TAG="signature-field-editor"
const val PANEL_TAG="signature-field-panel"
private const val SMALL_FIELD=6F/100F
private val PANEL_SHAPE=RoundedCornerShape(topStart=20.dp,topEnd=20.dp)
private val OPEN_HELP_LINE=19.75.sp
private val FIELD_ERROR=Color(0xFFDC2626)
private val FIELD_ERROR_INK=Color(0xFFB91C1C)
private val LOCK_GREY=Color(0xFF8A90A0)

@Composable fun signaturePalette()=SignaturePalette(ThemeManager.background.luminance()<0.5F)

// SVG path data: a full circle as two half arcs, and a rectangle with rounded corners.
private fun circle(cx:Float,cy:Float,r:Float)="M${cx-r} ${cy}a$r $r 0 1 0 ${2f*r} 0a$r $r 0 1 0 ${-2f*r} 0"
/**
 * Starts after the top-left corner and runs clockwise with four quarter arcs.
 */
private fun rect(x:Float,y:Float,w:Float,h:Float,r:Float)="M${x+r} ${y}H${x+w-r}a$r $r 0 0 1 $r ${r}V${y+h-r}a$r $r 0 0 1 ${-r} ${r}H${x+r}a$r $r 0 0 1 ${-r} ${-r}V${y+r}a$r $r 0 0 1 $r ${-r}Z"

// The glyph path lies on a 24-unit grid and is scaled to the icon's width.
@Composable
fun SignatureIcon(glyph:SignatureGlyph,size:Dp,color:Color,strokeWidth:Float=2F,modifier:Modifier=Modifier){
    val draw=modifier.size(size).drawCachedImage(remember<DrawScope.()->Unit>(glyph,color,strokeWidth){{
        // Only the width sets the scale, and size(size) keeps the icon square. The stroke is drawn
        // inside the transform, so strokeWidth is in grid units: at 48 px wide the scale is 2 and
        // a width of 2 draws 4 px.
        val scale=this.size.width/24F
        // Pivot at the origin keeps the grid's top-left corner at the icon's top-left; the default
        // centre pivot would shift the path.
        withTransform({scale(scale,scale,pivot=Offset.Zero)}){
            drawPath(glyph.parsed,color,style=Stroke(strokeWidth,cap=StrokeCap.Round,join=StrokeJoin.Round))
        }
    }})
    Spacer(draw)
}

/**
 * DATE_SIGNED and DATE share one glyph, and with no else branch a new type must be added here.
 */
private val SignatureFieldType.glyph get()=when(this){SIGNATURE->SignatureGlyph.SIGNATURE
    INITIALS->SignatureGlyph.PENCIL
    FULL_NAME->SignatureGlyph.USER
    DATE_SIGNED,DATE->SignatureGlyph.CALENDAR
    TEXT->SignatureGlyph.TEXT
    CHECKBOX->SignatureGlyph.CHECK
    EMAIL->SignatureGlyph.MAIL
    DATA->SignatureGlyph.ID_CARD}
