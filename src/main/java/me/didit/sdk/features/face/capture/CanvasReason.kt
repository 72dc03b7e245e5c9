package me.didit.sdk.features.face.capture

/**
 * Reasons a canvas capture produced no image, each with its wire string.
 */
internal enum class CanvasReason(val wire: String) {
    /**
     * The wire string is separate from the constant name, so renaming a constant leaves it
     * unchanged.
     */
    UNAVAILABLE("unavailable"),
    FAILED("failed"),
    DARK("dark"),
    ERROR("error"),
}
