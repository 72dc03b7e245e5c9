package me.didit.sdk.models.session

/** Turns a Document AI document's allowed file types into MIME types. */
object DocumentAiMimeTypes {
    /**
     * Trims and lowercases each entry; a bare extension (with or without a dot) becomes its MIME
     * type: "pdf" gives "application/pdf", any other "x" gives "image/x" (so "jpg" gives
     * "image/jpg"). Duplicates are dropped.
     */
    fun normalize(types: List<String>): List<String> = types
        .map { it.trim().lowercase().removePrefix(".") }
        .filter { it.isNotEmpty() }
        .map { if ('/' in it) it else if (it == "pdf") "application/pdf" else "image/$it" }
        .distinct()
}
