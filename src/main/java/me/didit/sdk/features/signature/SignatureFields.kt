package me.didit.sdk.features.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.Base64
import androidx.core.content.res.ResourcesCompat
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.math.roundToInt
import me.didit.sdk.core.network.ApiException

/// Server-driven PDF form fields: parsing and request bodies.
/// Pure reading and serialisation — no networking, no Compose.
internal object SignatureFields {
    const val HEADER = "X-Didit-Signature-Fields"

    private const val MODE_FIELDS = "fields"

    // Server error discriminators.
    const val REQUIRED_CODE = "signature_field_required"
    private const val INVALID = "signature_field_invalid"
    const val NOT_FOUND = "signature_field_not_found"
    const val READ_ONLY = "signature_field_read_only"
    const val NAME_REQUIRED = "signature_name_required"
    const val NAME_TOO_LONG = "signature_name_too_long"

    // Simple-mode name bounds, in code points.
    const val NAME_MIN = 2
    const val NAME_MAX = 200

    private const val TYPED_HEIGHT = 240
    private const val PNG_WIDTH = 900
    private const val MAX_STROKES = 50
    private const val MAX_POINTS = 10_000
    private const val MAX_TIME_ZONE = 64

    private val COMPUTED = setOf(
        SignatureFieldType.FULL_NAME,
        SignatureFieldType.EMAIL,
        SignatureFieldType.DATE_SIGNED,
        SignatureFieldType.DATA,
    )

    private val SOURCE_OF = mapOf(
        SignatureFieldType.FULL_NAME to "identity",
        SignatureFieldType.EMAIL to "contact",
    )

    /// Path of a document's field values.
    fun valuesPath(documentId: String): String =
        "/v2/session/signature/documents/$documentId/fields/"

    /// Tolerant decoder. Drops malformed/unknown field records silently (a
    /// newer server field type must not crash older clients) and orders by
    /// `position`, falling back to the record's index.
    fun parse(mode: String?, fields: JsonArray?): List<SignatureFormField> {
        // A null mode is treated as fields mode. Any other mode yields no fields at all.
        if (mode != null && mode != MODE_FIELDS) return emptyList()
        val out = mutableListOf<SignatureFormField>()
        fields.orEmpty().forEachIndexed { index, element ->
            val obj = element as? JsonObject ?: return@forEachIndexed
            parseField(obj, index)?.let(out::add)
        }
        // sortedBy is stable, so records with equal positions keep their array order.
        return out.sortedBy { it.order }
    }

    private fun parseField(obj: JsonObject, index: Int): SignatureFormField? {
        val id: String = obj.string("id") ?: return null
        val type = SignatureFieldType.entries
            .firstOrNull { it.wire == obj.string("type") } ?: return null
        val validation = obj["validation"] as? JsonObject
        // A string `value` or the rendered `display_value` preloads the field;
        // checkboxes and marks carry no text.
        val raw = obj["value"]?.takeUnless { it.isJsonNull }
        val scalar = raw as? JsonPrimitive
        val value: String? = when {
            // Checkboxes and marks never carry text, even if the server sends a string value.
            type == SignatureFieldType.CHECKBOX || type.isMark() -> null
            // A date prefers the formatted `display_value` over the raw value.
            type == SignatureFieldType.DATE_SIGNED -> obj.string("display_value") ?: scalar?.takeIf { it.isString }?.asString
            else -> scalar?.takeIf { it.isString }?.asString ?: obj.string("display_value")
        }?.takeIf { it.isNotEmpty() }

        val page = (obj.number("page")?.toInt() ?: 1)
        // The page is 1-based on the wire. An absent page means page 1, and 0 or negative pages
        // clamp to index 0.
        val pageIndex: Int = (page - 1).coerceAtLeast(0)
        val region = SignatureFieldBox(
            x = obj.fraction("x"),
            y = obj.fraction("y"),
            width = obj.fraction("width"),
            height = obj.fraction("height"),
        )
        // An absent `required` defaults to required only for mark kinds.
        val required: Boolean = obj.boolean("required") ?: type.isMark()
        val label: String = obj.string("label") ?: ""
        val placeholder: String? = obj.string("placeholder")?.takeIf { it.isNotBlank() }
        val rules = rules(validation)
        // Holds the inverse of the server's `editable`; when absent, true for
        // the computed kinds.
        val editable: Boolean = obj.boolean("editable")?.let { !it } ?: (type in COMPUTED)

        // A boolean `value` wins over `checked_by_default`.
        val checked: Boolean = scalar?.takeIf { it.isBoolean }?.asBoolean
            ?: obj.boolean("checked_by_default") ?: false

        // Filled when there is text, an object value or a boolean value.
        val filled: Boolean = value != null || raw is JsonObject || scalar?.isBoolean == true
        val prefillSource: String? = obj.string("prefill")
        // Only the part before the first dot is kept, so "a.b" gives "a". A value without a dot is
        // kept whole.
        val prefillRef: String? = prefillSource?.substringBefore('.')
        // An explicit prefill wins over the per-type default source.
        val source: String? = prefillRef ?: SOURCE_OF[type]
        val dateFormat: String = obj.string("date_format")
            ?: validation?.string("date_format") ?: "YYYY-MM-DD"
        val imageFile: String? = obj.string("image_file")?.takeIf { it.isNotBlank() }

        return SignatureFormField(
            id = id, type = type, page = pageIndex, box = region,
            required = required, label = label, placeholder = placeholder,
            order = obj.number("position")?.toInt() ?: index, rules = rules,
            readOnly = editable, text = value, checked = checked,
            filled = filled, source = source,
            dateFormat = dateFormat, image = imageFile,
        )
    }

    private fun rules(json: JsonObject?): SignatureFieldRules {
        if (json == null) return SignatureFieldRules()
        // An uncompilable pattern becomes null instead of throwing, so the field is parsed without
        // a pattern rule.
        val pattern = json.string("pattern")?.let { runCatching { Regex(it) }.getOrNull() }
        return SignatureFieldRules(
            minLength = json.number("min_length")?.toInt() ?: 0,
            maxLength = json.number("max_length")?.toInt() ?: 500,
            pattern = pattern,
            min = json.string("min"),
            max = json.string("max"),
        )
    }

    /// The `signature_adoption` block. `method == "typed"` carries the `font`,
    /// defaulting to Caveat when unknown; any other (missing) `method` decodes
    /// to null.
    fun adoption(json: JsonElement?): SignatureAdoption? {
        val obj = (json as? JsonObject) ?: return null
        if (obj.string("method") != "typed") return null
        val font = SignatureFont.entries.firstOrNull { it.wire == obj.string("font") }
        return SignatureAdoption.Typed(font ?: SignatureFont.CAVEAT)
    }

    fun valuesBody(
        context: Context,
        sha256: String,
        values: List<Pair<String, SignatureFieldValue>>,
    ): Map<String, Any?> = mapOf(
        "sha256_original" to sha256,
        "values" to values.map { (fieldId, value) ->
            mapOf("field_id" to fieldId, "value" to valueJson(context, value))
        },
    )

    /// `value` is a bare string (text fields), bool (checkbox), or
    /// `{method, typed_text, font, image}` / `{method, image, strokes}` (typed
    /// and drawn marks); an empty mark is null.
    private fun valueJson(context: Context, value: SignatureFieldValue): Any? = when (value) {
        is SignatureFieldValue.Text -> value.text
        is SignatureFieldValue.Checked -> value.checked
        is SignatureFieldValue.Mark -> when (val mark = value.mark) {
            // An empty mark is sent as a JSON null value.
            null -> null
            is SignatureMark.Typed -> mapOf(
                "method" to "typed",
                "typed_text" to mark.text,
                "font" to mark.font.wire,
                "image" to png(context, mark),
            )
            is SignatureMark.Drawn -> mapOf(
                "method" to "drawn",
                "image" to png(context, mark),
                "strokes" to strokes(mark.drawing),
            )
        }
    }

    /// The sign body, plus the electronic signature consent when the document
    /// has fields.
    fun codeBody(fields: Boolean, timeZone: String): Map<String, Any?> =
        signBody(timeZone) +
            if (fields) mapOf("electronic_signature_consent" to true) else emptyMap()

    /// The `timezone` is sent only when it is 1 to 64 characters long, so an
    /// empty or overlong zone omits the field.
    fun signBody(timeZone: String): Map<String, Any?> {
        return if (timeZone.length in 1..MAX_TIME_ZONE) mapOf("timezone" to timeZone) else emptyMap()
    }

    /// Electronic consent plus the full name, merged with the sign body.
    fun simpleSignBody(fullName: String?, timeZone: String): Map<String, Any?> =
        mapOf(
            "full_name" to fullName,
            "electronic_signature_consent" to true,
        ) + signBody(timeZone)

    /// Replaces control characters with a space, folds runs of whitespace and
    /// Unicode spaces to a single space, and trims.
    fun cleanName(value: String): String {
        val control = Regex("[\\u0000-\\u001f\\u007f-\\u009f]")
        val gap = Regex("[\\s\\p{Z}]+")
        return gap.replace(control.replace(value, " "), " ").trim()
    }

    fun isValidName(value: String): Boolean {
        val length = cleanName(value).codePointCount(0, cleanName(value).length)
        // This accepts 2 to 200 code points inclusive. A surrogate pair counts as one, so the
        // limit matches the server's code-point bounds, not UTF-16 length.
        return length in NAME_MIN until NAME_MAX + 1
    }

    /// Maps a per-field `signature_field_invalid` error to the field's problem.
    fun invalid(error: Throwable, field: SignatureFormField, text: String?): SignatureFieldProblem? {
        // Only `signature_field_invalid` errors map to a field problem. Any other error returns
        // null.
        if ((error as? ApiException)?.errorCode != INVALID) return null
        return when (reason(error, INVALID)) {
            "typed_text" -> SignatureFieldProblem.TYPED_TEXT
            "pattern" -> SignatureFieldProblem.PATTERN
            "length" -> {
                // Length is counted in code points after trimming. Null text counts as 0 and so
                // reports TOO_SHORT.
                val length = text?.trim()?.codePointLength() ?: 0
                // Any length within the maximum is treated as too short, since the server only
                // says "length".
                if (length > field.rules.maxLength) SignatureFieldProblem.TOO_LONG
                else SignatureFieldProblem.TOO_SHORT
            }
            "not_a_date", "out_of_range" -> SignatureFieldProblem.DATE_RANGE
            "image", "strokes", "signature_shape" -> SignatureFieldProblem.IMAGE
            else -> SignatureFieldProblem.REFUSED
        }
    }

    /// The machine `reason` discriminator from a structured error body.
    fun reason(error: Throwable, code: String): String? {
        val e = (error as? ApiException)?.takeIf { it.errorCode == code } ?: return null
        return e.responseBody?.string("reason")
    }

    /// The server's `resend_after` cooldown, as the epoch it ends at.
    fun resendAfter(error: Throwable): Long? {
        val text = (error as? ApiException)?.responseBody?.string("resend_after")
        return parseServerTime(text)
    }

    /// IDs the server says are required but absent.
    fun missing(error: Throwable): List<String>? {
        // This returns null for other error codes, and an empty list when `fields` is absent or
        // not an array.
        val e = (error as? ApiException)?.takeIf { it.errorCode == REQUIRED_CODE } ?: return null
        val array = e.responseBody?.get("fields") as? JsonArray
        // Entries that are not primitives are skipped.
        return array.orEmpty().mapNotNull { (it as? JsonPrimitive)?.asString }
    }

    // ── Stroke capture ──────────────────────────────────────────────

    private fun strokes(drawing: SignatureDrawing): List<List<List<Float>>> {
        // Decimate every kept stroke by one shared step so the total stays
        // near MAX_POINTS; each stroke keeps its last point.
        val kept = drawing.strokes.filter { it.isNotEmpty() }.take(MAX_STROKES)
        val total = kept.sumOf { it.size }
        // The step is the ceiling of total / MAX_POINTS, so 10,000 points give step 1, 10,001 give
        // 2 and 25,000 give 3. With no points the step is 0, which is why the filter clamps it to
        // at least 1.
        val step = (total + MAX_POINTS - 1) / MAX_POINTS
        return kept.map { stroke ->
            stroke
                .filterIndexed { i, _ -> i % step.coerceAtLeast(1) == 0 || i == stroke.lastIndex }
                .map { point -> listOf(round(point.x), round(point.y)) }
        }
    }

    /** Rounds to 4 decimal places. */
    private fun round(value: Float): Float {
        // For example, 0.123456 becomes 1234.56, rounds to 1235 and ends as 0.1235. Values beyond
        // Int range saturate in roundToInt.
        return (value * 10_000).roundToInt() / 10_000.0f
    }

    // ── PNG rendering ───────────────────────────────────────────────

    fun png(context: Context, mark: SignatureMark): String {
        val width: Int
        val height: Int
        when (mark) {
            is SignatureMark.Drawn -> {
                width = PNG_WIDTH
                // The height is the width divided by the aspect, e.g. aspect 3 gives 300 and
                // aspect 0.5 gives 1800, clamped to 900. The 0.1 floor on the aspect keeps a zero
                // or negative aspect from dividing by zero.
                height = (PNG_WIDTH / mark.drawing.aspect.coerceAtLeast(0.1f)).toInt().coerceIn(1, 900)
            }
            is SignatureMark.Typed -> {
                val paint = typedPaint(context, mark, 168f)
                // The text is measured at 168 px with 48 px of padding. Wide text is capped at 900
                // px, so it may be clipped.
                width = (paint.measureText(mark.text) + 48).toInt().coerceIn(1, 900)
                height = TYPED_HEIGHT
            }
        }
        // ARGB_8888 keeps the alpha channel, so the drawn mark's transparent background survives
        // into the PNG.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        when (mark) {
            // Transparent background: PNG keeps the alpha.
            is SignatureMark.Drawn -> drawStrokes(Canvas(bitmap), mark.drawing, width.toFloat(), height.toFloat(), INK, fit = false)
            is SignatureMark.Typed -> drawMark(context, Canvas(bitmap), mark, width.toFloat(), height.toFloat(), INK, center = true)
        }
        val bytes = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
        // The bytes were already copied out by toByteArray, so the bitmap can be freed here.
        bitmap.recycle()
        // NO_WRAP keeps line breaks out of the string embedded in the JSON body.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /// Ink colour of the rendered marks.
    const val INK = 0xFF1B2A4A.toInt()
}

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

internal fun JsonObject.boolean(key: String): Boolean? = primitive(key)?.takeIf(JsonPrimitive::isBoolean)?.asBoolean

// A number clamped to 0..1; missing or non-numeric values read as 0.
internal fun JsonObject.fraction(key: String): Float = (number(key)?.toFloat() ?: 0f).coerceIn(0f, 1f)
