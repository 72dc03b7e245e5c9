package me.didit.sdk.features.document

/**
 * Every full-bleed screen of the native document flow.
 */
enum class DocumentScreen {
    CONSENT,
    SELECT,
    GET_READY,
    /**
     * Each side goes scan, then quality check. The upload screens follow below.
     */
    FRONT_SCAN,
    /** The quality check on the captured front. */
    FRONT_QUALITY_CHECK,
    BACK_SCAN,
    /** The same check, run over the back. */
    BACK_QUALITY_CHECK,
    UPLOAD_FRONT,
    UPLOAD_BACK,
}
