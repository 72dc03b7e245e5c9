package me.didit.sdk.features.face.capture

/** The stage of one recorded compressor encode, with its wire name. */
internal enum class CompressionStage(val wire: String) {
    /**
     * Analytics traces carry [wire], not the constant name, so renaming constants leaves output
     * unchanged.
     */
    INITIAL("initial"),
    SHRINK("shrink"),
    TOPUP("topup"),
    FALLBACK("fallback"),
}
