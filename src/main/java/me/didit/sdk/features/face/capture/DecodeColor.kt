package me.didit.sdk.features.face.capture

/** The colour intent for an image decode. */
enum class DecodeColor {
    /** Keep the encoded channels. */
    AS_ENCODED,

    /** Force sRGB. */
    SRGB,
}
