package me.didit.sdk.core.integrity

/** What a capture view is for; [wire] is its name on the wire. */
enum class CaptureKind(val wire: String, internal val nativeCamera: Boolean) {
    /**
     * The wire strings are sent as they are, so renaming an entry must keep its wire value.
     */
    SELFIE_PASSIVE("selfie_passive", true),
    LIVENESS_ACTIVE("liveness_active", false),
    LIVENESS_FLASH("liveness_flash", false),
    DOCUMENT_FRONT("document_front", true),
    DOCUMENT_BACK("document_back", true),
    DOCUMENT_OTHER("document_other", false),
}
