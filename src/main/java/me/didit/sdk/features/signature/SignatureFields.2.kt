package me.didit.sdk.features.signature

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import kotlin.math.min

// Reorders an ISO date prefix into [format]; values without one pass through unchanged.
private val ISO_DAY = Regex("""^(\d{4})-(\d{2})-(\d{2})""")

/**
 * Only the leading YYYY-MM-DD is kept, so any time suffix is dropped. An unknown format falls back
 * to ISO order.
 */
fun formatFieldDate(value: String, format: String): String {
    val (year, month, day) = ISO_DAY.find(value)?.destructured ?: return value
    return when (format) {
        "DD/MM/YYYY" -> "$day/$month/$year"
        "MM/DD/YYYY" -> "$month/$day/$year"
        else -> "$year-$month-$day"
    }
}

// The first character of each word of a name, joined together.
fun initialsOf(name: String): String =
    WHITESPACE.split(name)
        .filter { it.isNotEmpty() }
        .joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }

// What [adoption] becomes for [initials] or the signature slot, or null when a drawn
// capture lacks those strokes.
fun SignatureAdoption.mark(initials: Boolean, name: String): SignatureMark? =
    when (this) {
        is SignatureAdoption.Typed ->
            SignatureMark.Typed(if (initials) initialsOf(name) else name, font)
        is SignatureAdoption.Drawn -> (if (initials) this.initials else this.signature)?.let(SignatureMark::Drawn)
    }

/**
 * \p{Z} also splits on non-breaking and other Unicode space separators that \s alone misses.
 */
private val WHITESPACE = Regex("[\\s\\p{Z}]+")

// Caps for typed marks: the full name, and the name once reduced to initials.
const val MAX_TYPED_SIGNATURE = 100
/**
 * Typing is refused when the name's initials exceed this, even if the full name fits.
 */
const val MAX_TYPED_INITIALS = 10

// Length in code points rather than UTF-16 units.
fun String.codePointLength(): Int = codePointCount(0, length)

// Whether [name] supports typed marks at all.
fun canType(name: String): Boolean {
    // Initials come from the untrimmed name, but empty words are filtered out, so the result
    // matches.
    val trimmed = name.trim()
    return trimmed.isNotBlank() &&
        trimmed.codePointLength() <= MAX_TYPED_SIGNATURE &&
        initialsOf(name).codePointLength() <= MAX_TYPED_INITIALS
}

// Read-only fields are shown to the signer but never filled in.
val SignatureDocument.steps: List<SignatureFormField> get() = fields.filter { !it.readOnly }

// Whether the document carries any fields at all.
val SignatureDocument.hasFields: Boolean get() = fields.isNotEmpty()

// Fillable fields not yet complete.
val SignatureDocument.missing: List<SignatureFormField> get() = steps.filter { !it.complete }

/**
 * Blank text reports no problem. Rules apply only to entered text, and the first failing rule
 * wins.
 */
fun SignatureFormField.problem(text: String): SignatureFieldProblem? {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return null
    // Dates skip the length and pattern rules and compare as strings. That only orders correctly
    // for zero-padded YYYY-MM-DD values.
    if (type == SignatureFieldType.DATE) {
        val min = rules.min
        val max = rules.max
        return if ((min == null || trimmed >= min) && (max == null || trimmed <= max)) null
            else SignatureFieldProblem.DATE_RANGE
    }
    // Lengths count code points, so an emoji counts as one.
    if (trimmed.codePointLength() < rules.minLength) return SignatureFieldProblem.TOO_SHORT
    if (trimmed.codePointLength() > rules.maxLength) return SignatureFieldProblem.TOO_LONG
    val pattern = rules.pattern
    if (pattern != null && !pattern.matches(trimmed)) return SignatureFieldProblem.PATTERN
    return null
}

// Loaded once per family and shared across the process.
private val typefaces = mutableMapOf<SignatureFont, Typeface>()
private fun typeface(context: Context, font: SignatureFont): Typeface =
    typefaces.getOrPut(font) {
        // A null load falls back to the default face, and that fallback is cached too.
        ResourcesCompat.getFont(context, font.resource) ?: Typeface.DEFAULT
    }

// Whether the font can write every character of [text] — a face that can't renders tofu boxes.
private fun canWrite(paint: Paint, text: String): Boolean =
    text.filterNot(Char::isWhitespace).all { paint.hasGlyph(it.toString()) }

// The face a typed capture is drawn in, falling back to the system default when it can't
// write one of the capture's characters.
internal fun typedPaint(context: Context, mark: SignatureMark.Typed, size: Float): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = typeface(context, mark.font)
        textSize = size
        // This runs after the typeface is set, because hasGlyph tests the paint's current face.
        if (!canWrite(this, mark.text)) typeface = Typeface.DEFAULT
    }

// Fraction of the tile height a typed mark's text occupies.
private const val TYPED_SIZE = 0.7f

// Paints what the signer adopted into a tile.
fun drawMark(
    context: Context,
    canvas: Canvas,
    mark: SignatureMark,
    width: Float,
    height: Float,
    color: Int,
    center: Boolean = false
) {
    when (mark) {
        is SignatureMark.Drawn -> drawStrokes(canvas, mark.drawing, width, height, color, true, center)
        is SignatureMark.Typed -> {
            val paint = typedPaint(context, mark, height * TYPED_SIZE)
            paint.color = color
            // Shrinks the text to fit the width. A measured 200 in a 150-wide tile scales textSize
            // by 0.75.
            paint.measureText(mark.text).let { measured -> if (measured > width) paint.textSize *= width / measured }
            val metrics = paint.fontMetrics
            // Re-measured because textSize may have just shrunk.
            val x = if (center) (width - paint.measureText(mark.text)) / 2f else 0f
            // Ascent is negative, so this centres the glyph box vertically. With height 100,
            // ascent -56 and descent 14, the baseline is 71.
            canvas.drawText(mark.text, x, (height - metrics.ascent - metrics.descent) / 2f, paint)
        }
    }
}

// Stroke width as a fraction of the scale, and the smallest span a fitted drawing is stretched over.
private const val STROKE = 0.016f
private const val MIN_SPAN = 0.05f

// With [fit], the strokes' bounding box is scaled to fill the canvas instead of the whole drawing area.
fun drawStrokes(canvas: Canvas, drawing: SignatureDrawing, width: Float, height: Float, color: Int, fit: Boolean, center: Boolean = false) {
    // Points are normalised: y spans 0..1 and x is scaled by aspect.
    val points = drawing.strokes.flatten()
    if (points.isEmpty()) return
    val pad = if (fit) height * 0.06f else 0f
    val originX = if (fit) points.minOf { it.x } * drawing.aspect else 0f
    val originY = if (fit) points.minOf { it.y } else 0f
    // MIN_SPAN keeps a dot or straight line from dividing by a near-zero span. A flat line's spanY
    // becomes 0.05.
    val spanX = if (fit) (points.maxOf { it.x } * drawing.aspect - originX).coerceAtLeast(MIN_SPAN) else drawing.aspect
    val spanY = if (fit) (points.maxOf { it.y } - originY).coerceAtLeast(MIN_SPAN) else 1f
    // A single scale, the smaller of the two, keeps the drawing's proportions.
    val scale = min((width - 2 * pad) / spanX, (height - 2 * pad) / spanY)
    val left = if (center) (width - spanX * scale) / 2f else pad
    val top = (height - spanY * scale) / 2f
    fun x(point: SignaturePoint) = left + (point.x * drawing.aspect - originX) * scale
    fun y(point: SignaturePoint) = top + (point.y - originY) * scale
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // Stroke width follows the scale but is never below one pixel.
        strokeWidth = (STROKE * scale).coerceAtLeast(1f)
    }
    for (stroke in drawing.strokes) {
        if (stroke.isEmpty()) continue
        // A lone sample would draw nothing as a path, so it becomes a dot as wide as the stroke.
        if (stroke.size == 1) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x(stroke[0]), y(stroke[0]), paint.strokeWidth / 2f, paint)
            paint.style = Paint.Style.STROKE
            continue
        }
        // Quadratic midpoints smooth the polyline so samples don't draw corners.
        val path = Path().apply { moveTo(x(stroke[0]), y(stroke[0])) }
        stroke.zipWithNext().forEach { (point, next) ->
            path.quadTo(
                x(point), y(point),
                (x(point) + x(next)) / 2f, (y(point) + y(next)) / 2f
            )
        }
        // The quads end at midpoints, so this reaches the final sample.
        path.lineTo(x(stroke.last()), y(stroke.last()))
        canvas.drawPath(path, paint)
    }
}

internal fun JsonArray?.orEmpty(): List<JsonElement> = this?.toList() ?: emptyList()

/**
 * Objects, arrays and JSON null read as null.
 */
private fun JsonObject.primitive(key: String): JsonPrimitive? = get(key) as? JsonPrimitive

/**
 * A value of the wrong JSON type reads as null instead of being coerced.
 */
internal fun JsonObject.string(key: String): String? = primitive(key)?.takeIf(JsonPrimitive::isString)?.asString

internal fun JsonObject.number(key: String): Number? = primitive(key)?.takeIf(JsonPrimitive::isNumber)?.asNumber

internal fun JsonObject.boolean_(key: String): Boolean? = primitive(key)?.takeIf(JsonPrimitive::isBoolean)?.asBoolean

// A number clamped to 0..1; missing or non-numeric values read as 0.
internal fun JsonObject.fraction(key: String): Float = (number(key)?.toFloat() ?: 0f).coerceIn(0f, 1f)
