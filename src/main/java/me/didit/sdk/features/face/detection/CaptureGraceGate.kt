package me.didit.sdk.features.face.detection

/** Grace-then-reset state machine: on a good frame we advance; on a bad frame we tolerate it for
 *  up to [graceFrames] frames, but only once there is progress to hold on to, before resetting.
 *  Without progress a bad frame resets immediately. */
internal class CaptureGraceGate(private val graceFrames: Int) {
    private var graceLeft = graceFrames

    fun next(isGoodFrame: Boolean, hasProgress: Boolean): GateAction {
        if (isGoodFrame) {
            graceLeft = graceFrames
            return GateAction.ADVANCE
        }
        // With graceFrames = 2, two bad frames in a row give GRACE and the third gives RESET. A
        // good frame refills the budget.
        if (hasProgress && graceLeft > 0) {
            graceLeft--
            return GateAction.GRACE
        }
        // Refill so the next run of progress gets the full grace budget.
        graceLeft = graceFrames
        return GateAction.RESET
    }

    fun reset() { graceLeft = graceFrames }
}
