package me.didit.sdk.features.document

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF

import me.didit.sdk.core.ml.ImageQualityAnalyzer
import me.didit.sdk.core.ml.InstructionMessage

/**
 * The quality checks on a document photo: sharpness, glare and whether the whole document is in frame.
 */
data class PhotoChecks(
    val sharp: Boolean,
    val noGlare: Boolean,
    /**
     * Whether the document sits wholly inside the frame, or null when it could not be told. Null is
     * treated as a clean bill rather than held against the user.
     */
    val cornersVisible: Boolean? = null,
) {
    /**
     * Only an explicit false fails the framing check; null never counts as a problem.
     */
    val hasProblem: Boolean get() = cornersVisible == false || !sharp || !noGlare

    companion object {
        /** Classified from a quality issue. */
        fun of(issue: InstructionMessage?, cornersVisible: Boolean? = null): PhotoChecks {
            // A dark photo counts as not sharp, and a too-bright one counts as glare. A null
            // issue, or any other issue, passes both checks.
            return PhotoChecks(
                sharp = issue != InstructionMessage.BLURRY && issue != InstructionMessage.TOO_DARK,
                noGlare = issue != InstructionMessage.GLARE && issue != InstructionMessage.TOO_BRIGHT,
                cornersVisible = cornersVisible,
            )
        }

        /** Classified from a captured photo. */
        fun of(image: Bitmap, cornersVisible: Boolean?): PhotoChecks {
            // Runs the analysis over the whole bitmap, not just a crop.
            val full = Rect(0, 0, image.width, image.height)
            val issue = ImageQualityAnalyzer.analyze(image, full).issue
            return of(issue, cornersVisible)
        }

        /**
         * Whether a page edge rectangle — in the same space as the frame — lies wholly inside it.
         *
         * Null when the detected shape is missing or empty, not false: an absent signal is never grounds to
         * reject a photo. An empty or non-finite frame is the same absent signal, since "contains" would be
         * vacuously false there.
         */
        fun cornersVisible(detected: RectF?, frame: RectF): Boolean? {
            if (detected == null || detected.isEmpty || frame.isEmpty) return null
            // RectF.isEmpty compares edges, and every comparison with NaN is false. A NaN frame
            // would therefore get past the check above without this.
            if (listOf(frame.left, frame.top, frame.right, frame.bottom).any { it.isInfinite() || it.isNaN() }) return null
            // RectF.contains is inclusive, so a rectangle flush with the frame edge counts as
            // fully visible. For example, detected (0,0,100,50) inside frame (0,0,100,50) gives
            // true.
            return frame.contains(detected)
        }
    }
}
