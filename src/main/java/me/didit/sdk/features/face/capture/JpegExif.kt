/*
 * Extracts a fixed set of EXIF fields from JPEG bytes. read wraps at most the first 262,144 bytes
 * in a bounds-checked DataView. findTiffOffset walks the marker segments to the APP1 Exif block,
 * and parse checks the TIFF byte-order mark and magic number. readIfd then runs twice: over IFD0,
 * which also yields the EXIF sub-IFD offset, and over that sub-IFD. All TIFF offsets are relative
 * to the TIFF header, and reads past the scanned bytes throw JsRangeError, which orientation
 * catches and read does not.
 */
package me.didit.sdk.features.face.capture

/**
 * Minimal JPEG/EXIF reader.
 *
 * Locates the APP1 "Exif" segment within the first [SCAN_BYTES] bytes of the JPEG and reads
 * make, model and orientation from IFD0, and exposure time, ISO, exposure bias, flash, original
 * capture time and pixel dimensions from the EXIF sub-IFD. Fields that are not found stay `null`.
 */
public object JpegExif {
    /**
     * This is 256 KiB. EXIF data lying beyond it is not seen.
     */
    private const val SCAN_BYTES = 262_144

    private const val TAG_ORIENTATION = 0x0112
    private const val TAG_MAKE = 0x010f
    private const val TAG_MODEL = 0x0110
    private const val TAG_EXIF_IFD = 0x8769
    private const val TAG_DATETIME_ORIGINAL = 0x9003
    private const val TAG_ISO = 0x8827
    private const val TAG_EXPOSURE_TIME = 0x829a
    private const val TAG_FLASH = 0x9209
    private const val TAG_EXPOSURE_BIAS = 0x9204
    private const val TAG_PIXEL_X = 0xa002
    private const val TAG_PIXEL_Y = 0xa003

    /**
     * Maps TIFF field types to bytes per component: BYTE, ASCII, SHORT, LONG, RATIONAL, UNDEFINED,
     * SLONG and SRATIONAL. readIfd counts unknown types as 1 byte each.
     */
    private val TYPE_SIZE: Map<Int, Int> = mapOf(
        1 to 1, 2 to 1, 3 to 2, 4 to 4, 5 to 8, 7 to 1, 9 to 4, 10 to 8,
    )

    /** Code points trimmed from both ends of ASCII values. */
    private val JS_TRIMMED_LATIN1: Set<Int> = setOf(9, 10, 11, 12, 13, 32, 160)

    /** The parsed EXIF fields, each `null` when absent, or `null` when no EXIF header is found. */
    public fun read(jpeg: ByteArray): Map<String, Any?>? =
        parse(DataView(jpeg, minOf(jpeg.size, SCAN_BYTES)))

    /**
     * EXIF orientation tag value, or `1` when it is absent or the data cannot be read.
     */
    public fun orientation(jpeg: ByteArray): Int {
        // runCatching covers range errors, and the `as?` cast turns a non-numeric value into the
        // default of 1.
        return runCatching {
            (read(jpeg)?.get("orientation") as? Number)?.toInt() ?: 1
        }.getOrDefault(1)
    }

    private fun parse(view: DataView): Map<String, Any?>? {
        val tiff = findTiffOffset(view)
        // The header needs 8 bytes: the byte-order mark, the magic number 42 and the first IFD
        // offset.
        if (tiff < 0 || tiff + 8 > view.byteLength) return null
        // Only "II" selects little-endian. Any other mark is read big-endian, and the magic check
        // that follows rejects wrong guesses.
        val little = view.readUint16(tiff, littleEndian = false) == 0x4949
        if (view.readUint16(tiff + 2, little) != 0x002a) return null

        // Every key is pre-seeded, so a successful parse always returns all ten keys in a fixed
        // order.
        val out = linkedMapOf<String, Any?>(
            "exposureTimeS" to null,
            "iso" to null,
            "exposureBiasEv" to null,
            "flash" to null,
            "orientation" to null,
            "make" to null,
            "model" to null,
            "datetimeOriginal" to null,
            "pixelX" to null,
            "pixelY" to null,
        )
        var exifIfd = -1L
        val firstIfd = view.readUint32(tiff + 4, little)
        // The first pass fills the IFD0 fields and returns the sub-IFD offset, or −1 when the
        // pointer tag is absent.
        exifIfd = readIfd(tiff, view, little, out, exifIfd, firstIfd, second = false)
        // An offset of 0 is skipped as well. The second pass's return value is not used.
        if (exifIfd > 0) {
            exifIfd = readIfd(tiff, view, little, out, exifIfd, exifIfd, second = true)
        }
        return out
    }

    private fun readIfd(
        tiff: Long,
        view: DataView,
        little: Boolean,
        out: MutableMap<String, Any?>,
        exifIfd: Long,
        ifdOffset: Long,
        second: Boolean,
    ): Long {
        var exifIfd = exifIfd
        val dir = tiff + ifdOffset
        // An IFD is a 2-byte entry count followed by 12-byte entries: tag, type, count, then value
        // or offset.
        if (dir + 2 > view.byteLength) return exifIfd
        val entries = view.readUint16(dir, little)
        for (i in 0 until entries) {
            val e = dir + 2 + i * 12L
            // A truncated directory ends the pass, but the fields already found are kept.
            if (e + 12 > view.byteLength) return exifIfd
            val tag = view.readUint16(e, little)
            val type = view.readUint16(e + 2, little)
            val count = view.readUint32(e + 4, little)
            val size = (TYPE_SIZE[type] ?: 1).toLong() * count
            // Values of up to 4 bytes sit inline in the entry. Larger ones, such as a single
            // 8-byte RATIONAL, sit at a TIFF-relative offset.
            val valueOffset = if (size <= 4) e + 8 else tiff + view.readUint32(e + 8, little)
            // Only up to 8 bytes are checked here. Entries that fail the check are skipped, and
            // readAscii cuts longer strings at the view end.
            val inBounds = valueOffset + minOf(size, 8) <= view.byteLength
            if (!inBounds) continue

            // These lambdas run only for matching tags. SHORT and LONG read their first component
            // only; any other type yields null.
            val intData: () -> Long? = {
                when (type) {
                    3 -> view.readUint16(valueOffset, little).toLong()
                    4 -> view.readUint32(valueOffset, little)
                    else -> null
                }
            }
            val ratio: () -> Double? = {
                if (type == 5 || type == 10) {
                    val n = if (type == 10) view.readInt32(valueOffset, little).toDouble()
                    else view.readUint32(valueOffset, little).toDouble()
                    val d = if (type == 10) view.readInt32(valueOffset + 4, little).toDouble()
                    else view.readUint32(valueOffset + 4, little).toDouble()
                    // Type 10 is read signed, so a negative bias such as −2/3 stays negative. A
                    // zero denominator yields null instead of an infinity.
                    if (d == 0.0) null else n / d
                } else {
                    null
                }
            }
            val ascii: () -> String? = { readAscii(view, valueOffset, count) }

            if (!second) {
                when (tag) {
                    TAG_ORIENTATION -> out["orientation"] = intData()
                    TAG_MAKE -> out["make"] = ascii()
                    TAG_MODEL -> out["model"] = ascii()
                    // The offset is read as a 4-byte unsigned value, whatever the entry's declared
                    // type.
                    TAG_EXIF_IFD -> exifIfd = view.readUint32(valueOffset, little)
                }
            } else {
                when (tag) {
                    TAG_EXPOSURE_TIME -> out["exposureTimeS"] = ratio()
                    TAG_ISO -> out["iso"] = intData()
                    TAG_EXPOSURE_BIAS -> out["exposureBiasEv"] = ratio()
                    TAG_FLASH -> out["flash"] = intData()
                    TAG_DATETIME_ORIGINAL -> out["datetimeOriginal"] = ascii()
                    TAG_PIXEL_X -> out["pixelX"] = intData()
                    TAG_PIXEL_Y -> out["pixelY"] = intData()
                }
            }
        }
        return exifIfd
    }

    private fun findTiffOffset(view: DataView): Long {
        // The data must start with the SOI marker FFD8.
        if (view.byteLength < 4 || view.readUint16(0, false) != 0xffd8) return -1
        var offset = 2L
        while (offset + 4 <= view.byteLength) {
            // Each segment is a 2-byte marker followed by a big-endian length that includes those
            // 2 length bytes.
            val marker = view.readUint16(offset, false)
            offset += 2
            // End of image or start of scan ends the header area, so no Exif block is looked for
            // after it.
            if (marker == 0xffd9 || marker == 0xffda) return -1
            val segmentLength = view.readUint16(offset, false)
            if (marker == 0xffe1 && readAscii(view, offset + 2, 4) == "Exif") {
                // offset points at the length field. Skipping the 2 length bytes and the 6-byte
                // "Exif\0\0" identifier reaches the TIFF header.
                return offset + 8
            }
            // A length below 2 cannot even cover its own field, so the scan stops.
            if (segmentLength < 2) return -1
            offset += segmentLength.toLong()
        }
        return -1
    }

    private fun readAscii(view: DataView, offset: Long, count: Long): String {
        val raw = buildString {
            // Reading stops at a NUL byte, after count bytes, or at the view end. Each byte maps
            // to one char.
            for (i in 0 until count) {
                if (offset + i >= view.byteLength) break
                val code = view.readUint8(offset + i)
                if (code == 0) break
                append(code.toChar())
            }
        }
        var start = 0
        var end = raw.length - 1
        // Trims tab, line feed, vertical tab, form feed, carriage return, space and no-break space
        // from both ends.
        while (start <= end && raw[start].code in JS_TRIMMED_LATIN1) start++
        while (end >= start && raw[end].code in JS_TRIMMED_LATIN1) end--
        return raw.substring(start, end + 1)
    }

    /**
     * Little/big-endian reader over the first [byteLength] bytes of the JPEG. Reads outside
     * that range throw [JsRangeError].
     */
    private class DataView(private val bytes: ByteArray, val byteLength: Int) {
        /**
         * Bounds are checked against byteLength, not the array size, so bytes past the scan window
         * are unreadable.
         */
        private fun check(offset: Long, width: Int) {
            // Mirrors the RangeError a JS DataView raises on an out-of-range access.
            if (offset < 0 || offset + width > byteLength) {
                throw JsRangeError()
            }
        }

        fun readUint8(offset: Long): Int {
            check(offset, 1)
            return bytes[offset.toInt()].toInt() and 0xFF
        }

        fun readUint16(offset: Long, littleEndian: Boolean): Int {
            check(offset, 2)
            val b0 = readUint8(offset)
            val b1 = readUint8(offset + 1)
            return if (littleEndian) (b1 shl 8) or b0 else (b0 shl 8) or b1
        }

        fun readUint32(offset: Long, littleEndian: Boolean): Long {
            check(offset, 4)
            // The assembled Int can be negative. Masking it into a Long restores the unsigned
            // value, so FF FF FF FF becomes 4294967295.
            val b = IntArray(4) { readUint8(offset + it) }
            // Assemble then widen, mirroring DataView.getUint32 (an *unsigned* read).
            val int = if (littleEndian) {
                b[0] or (b[1] shl 8) or (b[2] shl 16) or (b[3] shl 24)
            } else {
                (b[0] shl 24) or (b[1] shl 16) or (b[2] shl 8) or b[3]
            }
            return int.toLong() and 0xFFFFFFFFL
        }

        /**
         * The result is signed, as SRATIONAL parts need.
         */
        fun readInt32(offset: Long, littleEndian: Boolean): Int {
            check(offset, 4)
            val b = IntArray(4) { readUint8(offset + it) }
            return if (littleEndian) {
                b[0] or (b[1] shl 8) or (b[2] shl 16) or (b[3] shl 24)
            } else {
                (b[0] shl 24) or (b[1] shl 16) or (b[2] shl 8) or b[3]
            }
        }
    }

    /** Thrown when a read falls outside the scanned bytes. */
    public class JsRangeError :
        RuntimeException("Offset is outside the bounds of the DataView") {
        /**
         * toString puts "RangeError:" in front of the message.
         */
        override fun toString(): String = "RangeError: $message"
    }
}
