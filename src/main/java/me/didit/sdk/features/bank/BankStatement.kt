/*
 * Pairs statement bytes with their MIME type, giving size caps and file extensions per type.
 */
package me.didit.sdk.features.bank

/** Bank-statement upload, with its accepted MIME types and size caps. */
public data class BankStatement(val bytes: ByteArray, val mimeType: String) {
    public companion object {
        public val MIME_TYPES: Array<String> = arrayOf("application/pdf", "image/jpeg", "image/png")
        public const val PDF_LIMIT_MB: Int = 50
        public const val IMAGE_LIMIT_MB: Int = 6

        /**
         * Only the exact PDF type gets 50 MB (52,428,800 bytes); any other string gets 6 MB.
         */
        public fun limitBytes(mime: String): Int =
            if (mime == "application/pdf") PDF_LIMIT_MB * 1024 * 1024 else IMAGE_LIMIT_MB * 1024 * 1024
    }

    /**
     * Unlisted types fall back to jpg.
     */
    public val extension: String
        get() = when (mimeType) {
            "application/pdf" -> "pdf"
            "image/png" -> "png"
            else -> "jpg"
        }
}
