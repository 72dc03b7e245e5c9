package me.didit.sdk.features.face.capture

/**
 * Codec-measured facts about a compressed frame. `exif` and `image` are
 * null when not measured; both keys are always present in the wire map.
 */
class BlobFacts(
    val bytes: Int,
    val type: String,
    val exif: Map<String, Any?>?,
    val image: ImageStats?,
) {

    /**
     * linkedMapOf keeps the key order bytes, type, exif, image, and null values stay as keys.
     */
    fun toWire(): Map<String, Any?> = linkedMapOf(
        "bytes" to bytes,
        "type" to type,
        "exif" to exif,
        "image" to image?.toWire(),
    )

    companion object {
        // The byte count comes straight from the JPEG array; nothing is decoded.
        fun unmeasured(photo: PhotoBlob): BlobFacts =
            BlobFacts(photo.jpeg.size, photo.type, /* exif = */ null, /* image = */ null)
    }
}
