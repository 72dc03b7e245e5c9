/*
 * Turns the native runtime's raw document-model outputs into detections. detect runs the model and
 * passes the frame to decode, which reads the location and score tensors named by the parsed
 * metadata and keeps each anchor's best class above the score threshold as a box candidate. It
 * then suppresses overlapping boxes and projects the survivors into image pixels. The metadata
 * parsed at construction supplies the anchors, scales, counts and labels that every step shares.
 */
package me.didit.sdk.autodetection.tinydetect.document

import java.io.Closeable

import me.didit.sdk.autodetection.tinydetect.Projection
import me.didit.sdk.autodetection.tinydetect.TinyCategory
import me.didit.sdk.autodetection.tinydetect.TinyDetection
import me.didit.sdk.autodetection.tinydetect.TinyFrame
import me.didit.sdk.autodetection.tinydetect.TinyImage
import me.didit.sdk.autodetection.tinydetect.TinyRuntime
import me.didit.sdk.autodetection.tinydetect.expf
import me.didit.sdk.autodetection.tinydetect.intersectionOverUnion
import me.didit.sdk.autodetection.tinydetect.pixelBox
import me.didit.sdk.autodetection.tinydetect.sigmoid
import me.didit.sdk.autodetection.tinydetect.jni.TinyDetectEngine

/**
 * Object/document detector running on the native TinyDetect runtime.
 */
internal class TinyDocumentDetector(
    model: ByteArray,
    metadata: ByteArray,
    options: DocumentDetectorOptions = DocumentDetectorOptions.FE,
    gather: Boolean = true,
) : Closeable {
    private val meta = DocumentMeta.parse(metadata)
    private val maxResults: Int = options.maxResults
    /**
     * The threshold comes from the options first, then from the metadata; with neither,
     * -Float.MAX_VALUE lets every finite best score pass.
     */
    private val scoreThreshold: Float = options.scoreThreshold
        ?: meta.scoreThreshold
        ?: -Float.MAX_VALUE

    init {
        // Zero is rejected; any negative value means no cap, because nonMaxSuppression then uses
        // the full candidate count.
        require(maxResults != 0) { "Invalid `max_results` option: value must be != 0" }
    }

    /**
     * This is declared after the init block, so an invalid maxResults throws before the native
     * runtime is created.
     */
    private val runtime = TinyRuntime(TinyDetectEngine.Kind.DOCUMENT, model, false, gather)

    fun detect(image: TinyImage): List<TinyDetection> = decode(runtime.run(image))

    fun decode(frame: TinyFrame): List<TinyDetection> = frame.run {
        val objects = decodeObjects(
            outputs[meta.locationOutput] as FloatArray,
            outputs[meta.scoreOutput] as FloatArray,
        )
        val selected = nonMaxSuppression(objects, OBJECT_SUPPRESSION_THRESHOLD, maxResults)
        toObjectDetections(selected, projection, width, height)
    }

    private fun decodeObjects(
        locations: FloatArray,
        scores: FloatArray,
    ): MutableList<ObjectCandidate> {
        val results = ArrayList<ObjectCandidate>()
        val anchors = meta.anchors
        for (anchor in 0 until meta.numBoxes) {
            // Each anchor keeps only its highest class score. If every score is NaN, maxIndex
            // stays -1 and the -Float.MAX_VALUE score still passes the default threshold, so the
            // category later gets id -1 and an empty label.
            var maxScore = -Float.MAX_VALUE
            var maxIndex = -1
            for (cls in 0 until meta.numClasses) {
                var score = scores[anchor * meta.numClasses + cls]
                if (meta.sigmoidScore) score = sigmoid(score)
                if (maxScore < score) {
                    maxScore = score
                    maxIndex = cls
                }
            }
            if (maxScore < scoreThreshold) continue
            val base = anchor * meta.numCoords
            val anchorX = anchors[anchor * 4]
            val anchorY = anchors[anchor * 4 + 1]
            val anchorW = anchors[anchor * 4 + 2]
            val anchorH = anchors[anchor * 4 + 3]
            val yCenter = locations[base] / meta.yScale * anchorW + anchorX
            val xCenter = locations[base + 1] / meta.xScale * anchorH + anchorY
            val h = boxSize(locations[base + 2] / meta.hScale) * anchorW
            val w = boxSize(locations[base + 3] / meta.wScale) * anchorH
            val yMin = yCenter - h / 2.0f
            val xMin = xCenter - w / 2.0f
            // Height and width are recomputed as max minus min, so a negative or NaN decoded size
            // fails the check below and the anchor is dropped.
            val height = yCenter + h / 2.0f - yMin
            val width = xCenter + w / 2.0f - xMin
            if (width >= 0 && height >= 0 &&
                !width.isNaN() && !height.isNaN()
            ) results.add(ObjectCandidate(maxScore, maxIndex, xMin, yMin, width, height))
        }
        return results
    }

    private fun boxSize(value: Float): Float {
        return if (meta.applyExponentialOnBoxSize) expf(value) else value
    }

    private fun nonMaxSuppression(
        candidates: List<ObjectCandidate>,
        threshold: Float,
        maxResults: Int,
    ): List<ObjectCandidate> {
        // Sorting by descending score means each kept box outranks every box it suppresses; the
        // comparator returns explicit signs rather than converting the float difference.
        val sorted = candidates.sortedWith { a, b ->
            val diff = b.score - a.score
            when {
                diff < 0 -> -1
                diff > 0 -> 1
                else -> 0
            }
        }
        val maxOutputSize = if (maxResults > -1) maxResults else sorted.size
        val selected = mutableListOf<ObjectCandidate>()
        for (candidate in sorted) {
            // A candidate is dropped when its IoU with any box already kept exceeds the threshold,
            // which is 0.3 when called from decode.
            val overlaps = selected.any { intersectionOverUnion(it, candidate) > threshold }
            if (!overlaps) selected.add(candidate)
            // This is checked after adding, so with maxResults 1 the loop stops right after the
            // top candidate.
            if (selected.size >= maxOutputSize) break
        }
        return selected
    }

    private fun toObjectDetections(
        candidates: List<ObjectCandidate>,
        matrix: Projection,
        width: Int,
        height: Int,
    ): List<TinyDetection> = candidates
        .groupBy { pixelBox(it, matrix, width, height) }
        .map { (box, group) ->
            TinyDetection(
                categories = group.map { candidate ->
                    val known = candidate.classId in meta.labels.indices
                    // A class index outside the label list, including -1, becomes id -1 with an
                    // empty label.
                    TinyCategory(candidate.score, if (known) candidate.classId else -1, if (known) meta.labels[candidate.classId] else "")
                },
                keypoints = emptyList(),
                boundingBox = box,
            )
        }

    override fun close() = runtime.close()
}
