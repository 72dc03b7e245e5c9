package me.didit.sdk.features.face.detection

/** Per-frame clock that hands each frame time to a callback. */
internal interface FrameClock {
    /**
     * Frame time arrives in nanoseconds, unlike the millisecond Double fields in FaceGateState.
     */
    fun postFrame(callback: (frameTimeNanos: Long) -> Unit)
    fun stop()
}
