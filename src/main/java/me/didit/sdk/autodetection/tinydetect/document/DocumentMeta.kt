/*
 * Decodes a detector metadata blob into typed fields. It checks the header, parses the JSON with
 * `JsonReader`, reads typed values from the resulting map and then copies the anchor floats that
 * follow the JSON.
 */
package me.didit.sdk.autodetection.tinydetect.document

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class DocumentMeta(
    val labels: List<String>,
    val locationOutput: Int,
    val scoreOutput: Int,
    val numClasses: Int,
    val numBoxes: Int,
    val numCoords: Int,
    val xScale: Float,
    val yScale: Float,
    val wScale: Float,
    val hScale: Float,
    val applyExponentialOnBoxSize: Boolean,
    val sigmoidScore: Boolean,
    val scoreThreshold: Float?,
    val anchors: FloatArray,
) {
    companion object {
        const val MAGIC = 826559812

        // Layout: magic, JSON length, JSON metadata, then numBoxes anchors of four floats each.
        fun parse(bytes: ByteArray): DocumentMeta {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The size check comes first so that reading the two header ints cannot run past the
            // array.
            check(bytes.size >= 8 && buffer.getInt(0) == MAGIC) { "invalid detector metadata" }
            val jsonBytes = buffer.getInt(4)
            val json = JsonReader(String(bytes, 8, jsonBytes, Charsets.UTF_8)).readObject()

            // `JsonReader` returns every number as a `Double`, so a missing or non-numeric key
            // makes this cast throw.
            fun number(key: String) = json[key] as Double
            val numBoxes = number("numBoxes").toInt()
            // Anchors start right after the JSON. For example, with 200 JSON bytes and 10 boxes
            // they occupy bytes 208 to 367. The byte order is set before `asFloatBuffer` so that
            // the float view reads little-endian.
            val anchors = FloatArray(numBoxes * 4)
            ByteBuffer
                .wrap(bytes, 8 + jsonBytes, numBoxes * 16)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer()
                .get(anchors)

            return DocumentMeta(
                labels = (json["labels"] as List<*>).map { it as String },
                locationOutput = number("locationOutput").toInt(),
                scoreOutput = number("scoreOutput").toInt(),
                numClasses = number("numClasses").toInt(),
                numBoxes = numBoxes,
                numCoords = number("numCoords").toInt(),
                xScale = number("xScale").toFloat(),
                yScale = number("yScale").toFloat(),
                wScale = number("wScale").toFloat(),
                hScale = number("hScale").toFloat(),
                applyExponentialOnBoxSize = json["applyExponentialOnBoxSize"] == true,
                sigmoidScore = json["sigmoidScore"] == true,
                scoreThreshold = (json["scoreThreshold"] as Double?)?.toFloat(),
                anchors = anchors,
            )
        }
    }
}
