/*
 * Turns each face detection into an on-screen instruction, a closeness score and a capture
 * decision. process drops implausible boxes, scores placement against the preview oval through
 * feedback, checks stillness against a stored anchor, and lets CaptureGraceGate choose RESET,
 * GRACE or ADVANCE. Advances raise a frame counter and an alignment clock, which together drive
 * progress and readyToCapture. Counters, clocks, anchor and the stopped flag persist between
 * calls, so frames must arrive in time order. Once the gate fires or stop() is called, process
 * returns null until reset(). The companion's geometry helpers keep no state and can be used on
 * their own.
 */
package me.didit.sdk.features.face.detection

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import me.didit.sdk.features.face.models.FaceInstruction

/**
 * Decides when the liveness capture should fire.
 *
 *  - [process] returns null when the gate has already fired or was stopped.
 *  - Fires once the counter has passed [REQUIRED_FRAMES] AND the alignment has
 *    lasted at least [MIN_ALIGNMENT_DURATION_MS].
 */
internal class FaceGate {
    /**
     * Picks each frame's action from whether the frame is aligned and still, and from hold-on
     * mode; only reset() clears it, clearProgress() does not.
     */
    private val graceGate = CaptureGraceGate(GRACE_FRAMES)

    /**
     * Counts ADVANCE frames since the last progress reset; above 0 it turns on hold-on mode's
     * relaxed thresholds.
     */
    private var counter = 0
    private var consecutiveAlignments = 0
    private var consecutiveMoveCloser = 0
    private var consecutiveFaceNotFrontal = 0
    /**
     * Start of the counted alignment in the caller's nowMs units; null, or 0.0, means no alignment
     * has started.
     */
    private var alignmentStartMs: Double? = null
    /**
     * Set on the first GRACE frame of a pause and used up by the next ADVANCE, which moves
     * alignmentStartMs forward by the paused time.
     */
    private var gracePauseStartMs: Double? = null
    /**
     * Reference box for the stillness check; it survives progress resets and only reset() clears
     * it.
     */
    private var anchor: GateFace? = null
    /**
     * Set by a capture or by stop(); while set, process changes nothing and returns null.
     */
    private var stopped = false

    /**
     * All state changes run under the instance lock, so stop() and reset() cannot land in the
     * middle of a frame.
     */
    @Synchronized
    fun process(face: GateFace?, geometry: GateGeometry, nowMs: Double): FaceGateResult? {
        if (stopped) return null

        // A rejected box is handled as no face: it gets PLACE_HEAD with score 0, cannot become the
        // anchor and counts as moving.
        val detection = face?.takeIf { isValidDetection(it, geometry.frameWidth, geometry.frameHeight) }
        // Any counted frame turns on the relaxed hold-on thresholds until progress is reset.
        val isHoldOnMode = counter > 0
        val feedback = feedback(detection, isHoldOnMode, geometry)
        var instruction = feedback.instruction
        var closenessScore = feedback.closenessScore
        // Runs whatever the placement result, so the anchor also moves on badly placed frames.
        val notMovingCheck = isNotMoving(detection, isHoldOnMode, geometry)
        // Only HOLD_ON feedback scores 1.0, so only a centred, well-sized, frontal face counts as
        // aligned.
        val isFullyAligned = closenessScore >= 1.0
        val gateAction = graceGate.next(isFullyAligned && notMovingCheck, isHoldOnMode)

        when (gateAction) {
            GateAction.RESET -> clearProgress()
            // A grace frame keeps the counter and shows HOLD_ON with a full score, while
            // state.feedback still records the real result.
            GateAction.GRACE -> {
                instruction = FaceInstruction.HOLD_ON
                if (gracePauseStartMs == null) gracePauseStartMs = nowMs
                closenessScore = 1.0
            }
            GateAction.ADVANCE -> {
                counter += 1
                // Shift the start past any grace pause so paused time does not
                // count toward the alignment duration.
                val base = alignmentStartMs ?: nowMs
                // Example: alignment began at 1000 ms, a pause began at 1500 ms and the next
                // ADVANCE comes at 1800 ms, so the start moves to 1300 ms and the 300 ms pause is
                // not counted. With no pause, the start stays as it was, or becomes nowMs on the
                // first ADVANCE.
                alignmentStartMs = gracePauseStartMs?.let { base + (nowMs - it) } ?: base
                gracePauseStartMs = null
            }
        }

        val startMs = alignmentStartMs
        // A missing or zero start gives no elapsed time; otherwise time is measured from the
        // possibly shifted start.
        val alignmentDurationMs = if ((startMs ?: 0.0) != 0.0) nowMs - startMs!! else 0.0
        // Both limits must hold on an ADVANCE frame: the 36th counted frame is the earliest
        // possible, and only if 1200 ms of unpaused alignment have also passed.
        val shouldCapture =
            gateAction == GateAction.ADVANCE &&
                (counter > REQUIRED_FRAMES && alignmentDurationMs >= MIN_ALIGNMENT_DURATION_MS)

        if (shouldCapture) {
            // Fire at most once until reset.
            stopped = true
        }

        // Progress is the smaller of the frame share and the time share, capped at 1. Example:
        // counter 18 and 900 ms give min(18/36, 900/1200) = 0.5.
        val progress = min(1.0, min(counter.toDouble() / (REQUIRED_FRAMES + 1), max(0.0, alignmentDurationMs) / MIN_ALIGNMENT_DURATION_MS))

        return FaceGateResult(
            instruction = instruction,
            closenessScore = closenessScore,
            readyToCapture = shouldCapture,
            progress = progress,
            state = FaceGateState(
                feedback = feedback.instruction,
                feedbackScore = feedback.closenessScore,
                isNotMoving = notMovingCheck,
                action = gateAction,
                counter = counter,
                alignmentStartMs = alignmentStartMs,
                gracePauseStartMs = gracePauseStartMs,
                elapsedMs = alignmentDurationMs,
                consecutiveAlignments = consecutiveAlignments,
                consecutiveMoveCloser = consecutiveMoveCloser,
                consecutiveFaceNotFrontal = consecutiveFaceNotFrontal
            )
        )
    }

    /**
     * Freezes the gate without clearing its counters; handleManualCapture uses it so that no auto
     * capture follows.
     */
    @Synchronized
    fun stop() {
        stopped = true
    }

    /**
     * Full restart: progress, grace state and anchor are cleared, and a fired or stopped gate
     * accepts frames again.
     */
    @Synchronized
    fun reset() {
        clearProgress()
        graceGate.reset()
        anchor = null
        stopped = false
    }

    /**
     * Clears counting and timing only, so a RESET action keeps the anchor, the grace gate and the
     * stopped flag.
     */
    private fun clearProgress() {
        counter = 0
        consecutiveAlignments = 0
        consecutiveMoveCloser = 0
        consecutiveFaceNotFrontal = 0
        alignmentStartMs = null
        gracePauseStartMs = null
    }

    /**
     * Adds streak counts to the companion feedback: HOLD_ON, MOVE_CLOSER and FACE_CAMERA each
     * extend their own streak and zero the other two, and any other instruction zeroes all three.
     */
    private fun feedback(face: GateFace?, isHoldOnMode: Boolean, geometry: GateGeometry): GateFeedback {
        // Until the oval is known, every face gets PLACE_HEAD with score 0 and the streaks are
        // left as they are.
        val oval = geometry.oval ?: return GateFeedback(FaceInstruction.PLACE_HEAD, 0.0)
        val next = feedback(face, isHoldOnMode, geometry, oval)

        // Track consecutive counters (returned to caller via state).
        when (next.instruction) {
            FaceInstruction.HOLD_ON -> {
                consecutiveAlignments += 1
                consecutiveMoveCloser = 0
                consecutiveFaceNotFrontal = 0
            }
            FaceInstruction.MOVE_CLOSER -> {
                consecutiveAlignments = 0
                consecutiveMoveCloser += 1
                consecutiveFaceNotFrontal = 0
            }
            FaceInstruction.FACE_CAMERA -> {
                consecutiveAlignments = 0
                consecutiveMoveCloser = 0
                consecutiveFaceNotFrontal += 1
            }
            else -> {
                consecutiveAlignments = 0
                consecutiveMoveCloser = 0
                consecutiveFaceNotFrontal = 0
            }
        }

        return next
    }

    /**
     * Compares the face with the anchor in frame-relative units, using the largest change among x,
     * y, width and height.
     */
    private fun isNotMoving(face: GateFace?, isHoldOnMode: Boolean, geometry: GateGeometry): Boolean {
        val previous = anchor
        // The first usable face only seeds the anchor and counts as moving; a missing face counts
        // as moving but keeps the old anchor.
        if (previous == null || face == null) {
            if (face != null) anchor = face
            return false
        }

        val dx = abs(previous.originX - face.originX) / geometry.frameWidth
        val dy = abs(previous.originY - face.originY) / geometry.frameHeight
        val dw = abs(previous.width - face.width) / geometry.frameWidth
        val dh = abs(previous.height - face.height) / geometry.frameHeight
        val maxDiff = max(max(dx, dy), max(dw, dh))
        val allowedMovementForAlreadyMoving = if (isHoldOnMode) HOLDING_ALLOWED_DIFF_FOR_NOT_MOVING else ALLOWED_DIFF_FOR_NOT_MOVING

        // Within ANCHOR_DIFF the anchor is kept, so slow drift accumulates against it.
        if (maxDiff < ANCHOR_DIFF) {
            // Below 0.015 of the frame the anchor is kept, so slow drift builds up against it.
            // Example: a 9-pixel shift on a 640-pixel-wide frame (0.014) counts as still.
            return true
        }

        // A larger change re-anchors on this face and still counts as still below 0.025, or 0.035
        // in hold-on mode. Example: 12 of 640 pixels (0.019) passes, while 20 pixels (0.031)
        // passes only in hold-on mode.
        anchor = face
        return maxDiff < allowedMovementForAlreadyMoving
    }

    companion object {
        private const val ANCHOR_DIFF = 0.015
        private const val ALLOWED_DIFF_FOR_NOT_MOVING = 0.025
        private const val HOLDING_ALLOWED_DIFF_FOR_NOT_MOVING = 0.035
        /**
         * In hold-on mode placement limits are multiplied by this, the too-big limits by
         * HOLDING_MAX_SIZE_RELAX and the too-small area by HOLDING_MIN_SIZE_RELAX, and the score
         * threshold drops by HOLDING_SCORE_RELAX.
         */
        private const val HOLDING_MARGIN_RELAX = 1.30
        private const val HOLDING_MAX_SIZE_RELAX = 1.10
        private const val HOLDING_MIN_SIZE_RELAX = 0.80
        private const val HOLDING_SCORE_RELAX = 0.05

        /**
         * The detector score must exceed this, or 0.75 in hold-on mode, or the face is told to
         * move closer.
         */
        const val THRESHOLD_SCORE = 0.8

        /**
         * Capture needs the counter above this, so at least 36 ADVANCE frames.
         */
        const val REQUIRED_FRAMES = 35

        const val MIN_ALIGNMENT_DURATION_MS = 1200.0

        // Grace window, in frames, handed to CaptureGraceGate.
        const val GRACE_FRAMES = 6

        // Share of the smaller container side the oval occupies.
        private const val OVAL_SIZE_SHARE = 0.67
        /**
         * Width-to-height ratio of the oval: portrait derives height from width, landscape derives
         * width from height.
         */
        private const val OVAL_ASPECT_PORTRAIT = 0.80
        private const val OVAL_ASPECT_LANDSCAPE = 0.75
        private const val OVAL_MIN_SCALE = 0.6
        // Share of the oval height the progress ring reaches beyond the oval on each side.
        private val RING_REACH_SHARE = 0.08803681215625599

        /**
         * Applied before any scoring; a rejected box counts as no face.
         */
        fun isValidDetection(face: GateFace, frameWidth: Double, frameHeight: Double): Boolean {
            // Reject implausibly-large boxes (near/full frame) as false positives
            // so they can never drive a count or anchor.
            if (face.height > frameHeight * 0.9 && face.width > frameWidth * 0.9) return false

            // Reject boxes taller than they are wide.
            if (face.height > face.width) return false

            // Filter vertical false positives in portrait mode (height comparison only in portrait).
            if (face.originY < frameHeight * 0.2 && face.height > frameHeight - frameHeight * 0.2 && frameHeight > frameWidth) {
                // Portrait only: a box that starts in the top 20% and is taller than 80% of the
                // frame is rejected. Example: on a 600x640 frame, a 560x520 box at y 100 fails,
                // because 100 < 128 and 520 > 512.
                return false
            }

            return true
        }

        /**
         * Centres the guide oval horizontally and returns null for a zero-sized container.
         * Example: a 1080x1920 portrait container with no bounds gives width 723.6, height 904.5,
         * left 178.2 and top 507.75 minus verticalOffset.
         */
        fun ovalRect(
            containerWidth: Double,
            containerHeight: Double,
            verticalOffset: Double,
            bounds: OvalBounds? = null
        ): GateRect? {
            if (containerWidth == 0.0 || containerHeight == 0.0) return null
            val contentHeight: Double
            val contentWidth: Double
            if (containerHeight > containerWidth) {
                contentWidth = containerWidth * OVAL_SIZE_SHARE
                contentHeight = contentWidth / OVAL_ASPECT_PORTRAIT
            } else {
                contentHeight = containerHeight * OVAL_SIZE_SHARE
                contentWidth = contentHeight * OVAL_ASPECT_LANDSCAPE
            }
            var centered = (containerHeight - contentHeight) / 2.0 - verticalOffset
            var (width, height) = Pair(contentWidth, contentHeight)
            // With bounds, the oval shrinks so that it and the ring around it fit between the top
            // bar and the controls, but never below OVAL_MIN_SCALE of its natural height.
            if (bounds != null) {
                val availableSpan = (bounds.controlsTop - bounds.topBarBottom).toDouble()
                val reach = 1.0 + 2.0 * RING_REACH_SHARE
                val maxGuideSide = max(
                    min(contentHeight, (availableSpan - 2.0 * bounds.ringMargin) / reach),
                    contentHeight * OVAL_MIN_SCALE
                )
                // Spare space on each side, clamped to 0..ringMargin, becomes the actual margin.
                val leftover = (availableSpan - reach * maxGuideSide) / 2.0
                val margin = leftover.coerceIn(0.0, bounds.ringMargin.toDouble())
                val ringReach = RING_REACH_SHARE * maxGuideSide
                val topEdge = bounds.topBarBottom + margin + ringReach
                val ceilingForTop = bounds.controlsTop - margin - ringReach - maxGuideSide
                // The top is first capped so the ring clears the controls, then raised below the
                // top bar; when both cannot hold, the top-bar limit wins.
                val cappedTop = centered.coerceAtMost(ceilingForTop)
                centered = cappedTop.coerceAtLeast(topEdge)
                // Width scales with the new height so the oval keeps its aspect ratio.
                width = maxGuideSide / contentHeight * contentWidth
                height = maxGuideSide
            }
            return GateRect(
                left = (containerWidth - width) / 2.0,
                top = centered,
                width = width,
                height = height
            )
        }

        /**
         * Maps the frame onto the view as a centre-cropped fill: the larger scale covers the view
         * and the overflow is split evenly into negative offsets. Example: a 1080x1920 view and a
         * 480x640 frame give scale max(2.25, 3.0) = 3, a 1440x1920 render and offsets -180 and 0.
         */
        fun renderedVideo(viewWidth: Double, viewHeight: Double, frameWidth: Double, frameHeight: Double): RenderedVideo {
            // A zero or NaN size returns the view size with zero offsets instead of dividing by
            // it.
            if (!jsTruthy(frameWidth) || !jsTruthy(frameHeight) || !jsTruthy(viewWidth) || !jsTruthy(viewHeight)) {
                return RenderedVideo(viewWidth, viewHeight, 0.0, 0.0)
            }
            val scale = max(viewWidth / frameWidth, viewHeight / frameHeight)
            val renderWidth = frameWidth * scale
            val renderHeight = frameHeight * scale
            return RenderedVideo(
                renderWidth = renderWidth,
                renderHeight = renderHeight,
                xOffset = -((renderWidth - viewWidth) / 2.0),
                yOffset = -((renderHeight - viewHeight) / 2.0)
            )
        }

        /**
         * Scores one face against the oval in view coordinates. The checks run in a fixed order
         * and the first failure decides, so an off-centre face is never told to move closer.
         */
        fun feedback(
            face: GateFace?,
            isHoldOnMode: Boolean,
            geometry: GateGeometry,
            oval: GateRect
        ): GateFeedback {
            if (face == null) return GateFeedback(FaceInstruction.PLACE_HEAD, 0.0)

            val renderedVideo = renderedVideo(
                geometry.viewWidth,
                geometry.viewHeight,
                geometry.frameWidth,
                geometry.frameHeight
            )
            // Converts the box from frame pixels to view pixels using the fill mapping.
            val faceLeft = (face.originX / geometry.frameWidth) * renderedVideo.renderWidth + renderedVideo.xOffset
            val faceTop = (face.originY / geometry.frameHeight) * renderedVideo.renderHeight + renderedVideo.yOffset
            val faceWidth = (face.width / geometry.frameWidth) * renderedVideo.renderWidth
            val faceHeight = (face.height / geometry.frameHeight) * renderedVideo.renderHeight
            // Hold-on mode widens the placement limits from 20% and 25% to 26% and 32.5% of the
            // oval's width and height.
            val sizeRelax = if (isHoldOnMode) HOLDING_MARGIN_RELAX else 1.0
            val horizontalLimitPercent = 20 * sizeRelax
            val verticalLimitPercent = 25 * sizeRelax
            val maxSizeRelax = if (isHoldOnMode) HOLDING_MAX_SIZE_RELAX else 1.0
            val minSizeRelax = if (isHoldOnMode) HOLDING_MIN_SIZE_RELAX else 1.0
            // Too big means wider than 1.3 or taller than 1.2 oval sizes, which become 1.43 and
            // 1.32 in hold-on mode.
            val xTooBig = faceWidth > oval.width * 1.3 * maxSizeRelax
            val yTooBig = faceHeight > oval.height * 1.2 * maxSizeRelax
            val moveAway = xTooBig || yTooBig
            // Too small means less than 42% of the oval's area, or 33.6% in hold-on mode.
            val tooSmall = faceWidth * faceHeight < oval.width * oval.height * 0.42 * minSizeRelax
            val outsideLeft = faceLeft - oval.left
            val outsideRight = (oval.left + oval.width) - (faceLeft + faceWidth)
            val outsideTop = faceTop - oval.top
            val outsideBottom = (oval.top + oval.height) - (faceTop + faceHeight)
            val faceCenterX = faceLeft + faceWidth / 2.0
            val faceCenterY = faceTop + faceHeight / 2.0
            val ovalCenterX = oval.left + oval.width / 2.0
            val ovalCenterY = oval.top + oval.height / 2.0
            val normalizedX = (faceCenterX - ovalCenterX) / (oval.width / 2.0)
            val normalizedY = (faceCenterY - ovalCenterY) / (oval.height / 2.0)
            // Ellipse test of the face centre against the oval's half-axes.
            val faceCenterInsideOval = normalizedX * normalizedX + normalizedY * normalizedY <= 1.0
            val horizontalPlacementLimit = oval.width * horizontalLimitPercent / 100.0
            val verticalPlacementLimit = oval.height * verticalLimitPercent / 100.0
            val overflowLeft = max(oval.left - faceLeft, 0.0)
            val overflowRight = max((faceLeft + faceWidth) - (oval.left + oval.width), 0.0)
            val overflowTop = max(oval.top - faceTop, 0.0)
            val overflowBottom = max((faceTop + faceHeight) - (oval.top + oval.height), 0.0)
            // The face spills past the oval on one side only, i.e. it is off-centre.
            val offCentre =
                (overflowLeft > horizontalPlacementLimit && overflowRight <= horizontalPlacementLimit) ||
                    (overflowRight > horizontalPlacementLimit && overflowLeft <= horizontalPlacementLimit) ||
                    (overflowTop > verticalPlacementLimit && overflowBottom <= verticalPlacementLimit) ||
                    (overflowBottom > verticalPlacementLimit && overflowTop <= verticalPlacementLimit)
            // Each outside value is positive when that face edge lies inside the oval. The check
            // fails only when some edge is inset by more than the limit, and overflow is left to
            // offCentre and moveAway.
            val insideOval = outsideLeft <= horizontalPlacementLimit &&
                outsideRight <= horizontalPlacementLimit &&
                outsideTop <= verticalPlacementLimit &&
                outsideBottom <= verticalPlacementLimit

            fun directionalInstruction(): FaceInstruction =
                dominantOffsetDirection(
                    faceCenterX - ovalCenterX,
                    faceCenterY - ovalCenterY,
                    horizontalPlacementLimit,
                    verticalPlacementLimit
                ) ?: FaceInstruction.PLACE_HEAD

            // Overflow past the limit on one side only wins over every other check and scores 0.
            if (offCentre) {
                return GateFeedback(directionalInstruction(), 0.0)
            }

            if (moveAway) {
                return GateFeedback(FaceInstruction.MOVE_AWAY, 0.0)
            }

            // Hold-on mode lowers the required score from 0.8 to 0.75.
            val selectedScoreThreshold = THRESHOLD_SCORE - (if (isHoldOnMode) HOLDING_SCORE_RELAX else 0.0)
            if (tooSmall || face.score <= selectedScoreThreshold) {
                return GateFeedback(FaceInstruction.MOVE_CLOSER, 0.85)
            }

            // An inset face whose centre is still within the ellipse is asked to come closer;
            // otherwise it is steered toward the oval.
            if (!insideOval) {
                return if (faceCenterInsideOval) {
                    GateFeedback(FaceInstruction.MOVE_CLOSER, 0.85)
                } else {
                    GateFeedback(directionalInstruction(), 0.0)
                }
            }

            // Only a well-placed, well-sized face reaches the pose check, and failing it scores
            // 0.5.
            if (!isFacePoseFrontal(face.keypoints, geometry.frameWidth, geometry.frameHeight)) {
                return GateFeedback(FaceInstruction.FACE_CAMERA, 0.5)
            }

            // The only outcome with score 1.0, which process needs before it treats a frame as
            // aligned.
            return GateFeedback(FaceInstruction.HOLD_ON, 1.0)
        }

        /**
         * Returns null when the centre offset is within both limits, so the caller falls back to
         * PLACE_HEAD. Otherwise the larger excess wins, ties go horizontal, and positive dx or dy
         * map to MOVE_TO_RIGHT or MOVE_TO_TOP. Example: dx 100, dy -150 with limits 72 and 113
         * gives excesses 28 and 37, so MOVE_TO_BOTTOM.
         */
        private fun dominantOffsetDirection(dx: Double, dy: Double, allowedX: Double, allowedY: Double): FaceInstruction? {
            val horizontalOutside = max(abs(dx) - allowedX, 0.0)
            val verticalOutside = max(abs(dy) - allowedY, 0.0)
            if (horizontalOutside == 0.0 && verticalOutside == 0.0) {
                return null
            }
            if (horizontalOutside >= verticalOutside) {
                return if (dx > 0.0) FaceInstruction.MOVE_TO_RIGHT else FaceInstruction.MOVE_TO_LEFT
            }
            return if (dy > 0.0) FaceInstruction.MOVE_TO_TOP else FaceInstruction.MOVE_TO_BOTTOM
        }

        /**
         * Treats 0 and NaN as unset, so such sizes skip the fill mapping.
         */
        private fun jsTruthy(value: Double): Boolean = value != 0.0 && !value.isNaN()
    }
}
