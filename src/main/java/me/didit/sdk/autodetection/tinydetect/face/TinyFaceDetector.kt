package me.didit.sdk.autodetection.tinydetect.face

import java.io.Closeable
import me.didit.sdk.autodetection.tinydetect.Projection
import me.didit.sdk.autodetection.tinydetect.TinyCategory
import me.didit.sdk.autodetection.tinydetect.TinyDetection
import me.didit.sdk.autodetection.tinydetect.TinyFrame
import me.didit.sdk.autodetection.tinydetect.TinyImage
import me.didit.sdk.autodetection.tinydetect.TinyKeypoint
import me.didit.sdk.autodetection.tinydetect.TinyRuntime
import me.didit.sdk.autodetection.tinydetect.intersectionOverUnion
import me.didit.sdk.autodetection.tinydetect.jni.TinyDetectEngine
import me.didit.sdk.autodetection.tinydetect.pixelBox
import me.didit.sdk.autodetection.tinydetect.sigmoid

/**
 * Face detector running on the native TinyDetect runtime.
 *
 * Detection and closing are synchronized on the instance.
 */
internal class TinyFaceDetector(
    model: ByteArray,
    private val options: FaceDetectorOptions = FaceDetectorOptions(),
) : Closeable {
    private val runtime = TinyRuntime(TinyDetectEngine.Kind.FACE, model, keepAspectRatio = false)

    /**
     * Sharing the lock with close keeps the runtime from being released during a run, and calls to
     * detect on one instance run one at a time.
     */
    @Synchronized
    fun detect(image: TinyImage): List<TinyDetection> = faceDetections(runtime.run(image), options)

    @Synchronized
    override fun close() = runtime.close()
}

/**
 * Each anchor contributes one score and 16 coordinate floats, so scores need 896 entries and
 * coords 896 × 16 = 14336.
 */
private const val FACE_ANCHORS = 896
private const val FACE_COORDS = 16
private const val FACE_KEYPOINTS = 6
private const val FACE_SCALE = 128f
private const val FACE_SCORE_CLIPPING = 100f

// Anchor grids as (grid size, anchors per cell): 16*16*2 + 8*8*6 = 512 + 384 = 896.
private val FACE_ANCHOR_GRIDS: List<Pair<Int, Int>> = listOf(16 to 2, 8 to 6)

// The 896 anchor centres in normalised 0..1 coordinates as interleaved (x, y) pairs: each cell's
// centre is repeated once per anchor, cells run along x first, then y, one grid after another.
// The detector regresses each box offset against these centres.
private val FACE_ANCHOR_CENTERS: FloatArray = FloatArray(FACE_ANCHORS * 2).let { centers ->
	var index = 0
	for ((gridSize, anchorsPerCell) in FACE_ANCHOR_GRIDS) {
		for (row in 0 until gridSize) {
			for (col in 0 until gridSize) {
				for (a in 0 until anchorsPerCell) {
					// For the 16-grid, column 0 gives (0 + 0.5) / 16 = 0.03125. The same centre is
					// written once per anchor in the cell.
					centers[index++] = (col + 0.5f) / gridSize
					centers[index++] = (row + 0.5f) / gridSize
				}
			}
		}
	}
	centers
}

/**
 * Detects faces.
 *
 * Each anchor emits 16 floats: a centre-size box (cx, cy, w, h) in 128-scale, then six (x, y)
 * face keypoints. Raw logits are clipped, passed through a sigmoid, thresholded by score, then
 * weighted-NMS merged.
 */
internal fun faceDetections(
	frame: TinyFrame,
	options: FaceDetectorOptions,
): List<TinyDetection> {
	// outputs[0] is read as the 16-float box and keypoint rows and outputs[1] as the 896 score
	// logits. Shorter arrays can throw ArrayIndexOutOfBoundsException.
	val raw = decodeFaces(frame.outputs[0], frame.outputs[1], options.minDetectionConfidence)
	val candidates = weightedNonMaxSuppression(raw, options.minSuppressionThreshold)
	return candidates.map { it.toDetection(frame.projection, frame.width, frame.height) }
}

private fun decodeFaces(
	coords: FloatArray,
	scores: FloatArray,
	minScore: Float,
): List<FaceCandidate> {
	val candidates = mutableListOf<FaceCandidate>()
	for (i in 0 until FACE_ANCHORS) {
		// Clip the raw logit to ±100 before the sigmoid; a NaN score is pinned to
		// -Float.MAX_VALUE so it falls below the threshold test below.
		val clipped = scores[i].coerceIn(-FACE_SCORE_CLIPPING, FACE_SCORE_CLIPPING)
		val score = sigmoid(clipped).let { if (-Float.MAX_VALUE < it) it else -Float.MAX_VALUE }
		if (score < minScore) continue

		val offset = i * FACE_COORDS
		val anchorX = FACE_ANCHOR_CENTERS[i * 2]
		val anchorY = FACE_ANCHOR_CENTERS[i * 2 + 1]
		// Offsets are in 128-scale: a raw 16 moves the centre by 16 / 128 = 0.125 from the anchor.
		val cx = anchorX + coords[offset] / FACE_SCALE
		val cy = anchorY + coords[offset + 1] / FACE_SCALE
		val w = coords[offset + 2] / FACE_SCALE
		val h = coords[offset + 3] / FACE_SCALE
		val xmin = cx - w / 2
		val ymin = cy - h / 2
		// Taken from the two corners, so it equals w up to rounding. A negative w gives a negative
		// width and is rejected below.
		val width = cx + w / 2 - xmin
		val height = cy + h / 2 - ymin

		// Reject boxes with a negative or NaN extent.
		if (width < 0 || height < 0 || width.isNaN() || height.isNaN()) continue

		// Keypoints are offsets from the anchor centre, not from the box centre.
		val keypoints = FloatArray(FACE_KEYPOINTS * 2) { k ->
			coords[offset + 4 + k] / FACE_SCALE + if (k % 2 == 0) anchorX else anchorY
		}
		candidates += FaceCandidate(score, xmin, ymin, width, height, keypoints)
	}
	return candidates
}

private fun weightedNonMaxSuppression(
	all: List<FaceCandidate>,
	threshold: Float,
): List<FaceCandidate> {
	// Highest score first, so each pass's top is the best remaining candidate.
	var pending = all.sortedByDescending { it.score }
	val out = mutableListOf<FaceCandidate>()
	while (pending.isNotEmpty()) {
		val top = pending[0]
		val group = mutableListOf<FaceCandidate>()
		val rest = mutableListOf<FaceCandidate>()
		for (candidate in pending) {
			if (intersectionOverUnion(candidate, top) > threshold) group += candidate
			else                                                  rest += candidate
		}
		// An empty group means top did not clear the threshold against itself, so it is kept
		// unmerged.
		out += if (group.isEmpty()) top else weightedMerge(top, group)
		// If nothing was grouped, pending would never shrink and the loop would not end, so top,
		// already output and first in rest, is dropped and the remaining candidates go on.
		if (rest.size == pending.size) { pending = rest.drop(1); continue }
		pending = rest
	}
	return out
}

/** Score-weighted average of an NMS cluster; keeps the top candidate's score. */
private fun weightedMerge(top: FaceCandidate, cluster: List<FaceCandidate>): FaceCandidate {
	var total = 0f
	var x = 0f; var y = 0f; var right = 0f; var bottom = 0f
	val keypointSums = FloatArray(FACE_KEYPOINTS * 2)
	for (c in cluster) {
		val s = c.score
		total += s
		x += c.xmin * s
		y += c.ymin * s
		// Edges are averaged rather than widths. Boxes at xmin 0.1 and 0.3, both width 0.2 with
		// equal scores, give xmin 0.2 and right 0.4, so width 0.2.
		right += (c.xmin + c.width) * s
		bottom += (c.ymin + c.height) * s
		for (k in keypointSums.indices) keypointSums[k] += c.keypoints[k] * s
	}
	val xmin = x / total
	val ymin = y / total
	return FaceCandidate(
		score = top.score,
		xmin = xmin,
		ymin = ymin,
		width = right / total - xmin,
		height = bottom / total - ymin,
		keypoints = FloatArray(keypointSums.size) { keypointSums[it] / total },
	)
}

/**
 * Keypoints and box leave normalised space through the frame's projection. The single category has
 * index 0 and an empty label.
 */
private fun FaceCandidate.toDetection(matrix: Projection, width: Int, height: Int) = TinyDetection(
	categories = listOf(TinyCategory(score, 0, "")),
	keypoints = (0 until FACE_KEYPOINTS).map { j ->
		val nx = keypoints[j * 2]
		val ny = keypoints[j * 2 + 1]
		TinyKeypoint(matrix.x(nx, ny), matrix.y(nx, ny))
	},
	boundingBox = pixelBox(this, matrix, width, height),
)
