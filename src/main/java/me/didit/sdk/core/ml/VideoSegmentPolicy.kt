package me.didit.sdk.core.ml

object VideoSegmentPolicy {
    fun encoderSize(
        width: Int,
        height: Int,
        exactFrameSize: Boolean,
        isSupported: (Int, Int) -> Boolean
    ): Pair<Int, Int> =
        if (exactFrameSize && isSupported(width, height)) {
            width to height
        } else {
            // Also used when exact size is unsupported, e.g. 1080 becomes 1088 and 1920 stays
            // 1920.
            alignTo16(width) to alignTo16(height)
        }

    // Rounds up to a multiple of 16; the mask also clears the sign bit.
    private fun alignTo16(value: Int): Int = (value + 15) and 0x7ffffff0
}
