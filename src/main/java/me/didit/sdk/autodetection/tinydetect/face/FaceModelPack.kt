/*
 * Recovers model bytes from a packed form: a 16-byte little-endian header, then a raw deflate
 * stream whose output is reordered and checked against a CRC32. resolve wraps unpack and falls
 * back to the second supplier on any thrown failure, so a bad pack yields the unpacked model
 * instead of an error.
 */
package me.didit.sdk.autodetection.tinydetect.face

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Inflater

/**
 * Validates and unpacks the packed face model.
 */
object FaceModelPack {
    private const val HEADER_BYTES = 16

    /**
     * Unpacks the packed model and falls back to the unpacked model if
     * loading or unpacking fails.
     */
    fun resolve(
        packed: () -> ByteArray,
        unpacked: () -> ByteArray,
    ): ByteArray = runCatching { unpack(packed()) }.getOrElse { unpacked() }

    /**
     * Inflates a raw deflate stream, restores the interleaved byte pairs
     * after the leading bytes and verifies the CRC32 of the result.
     */
    fun unpack(packed: ByteArray): ByteArray {
        require(packed.size >= HEADER_BYTES) { "packed face model is truncated" }

        val header = ByteBuffer.wrap(packed, 0, HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes 0..3 are not read. Offset 4 gives the count of leading bytes copied unchanged,
        // offset 8 the full output size and offset 12 the expected CRC.
        val headerBytes = header.getInt(4)
        val uncompressedBytes = header.getInt(8)
        // The value is masked to unsigned because CRC32.value lies in 0..2^32-1, while getInt may
        // return a negative number.
        val expectedCrc = header.getInt(12).toLong() and 0xffff_ffffL
        require(uncompressedBytes >= 0 && headerBytes >= 0 && headerBytes <= uncompressedBytes) {
            "packed face model has an invalid header"
        }

        val deflated = inflateRaw(packed, uncompressedBytes)
        val oddCount = (uncompressedBytes - headerBytes) shr 1
        val checksummed = (uncompressedBytes - headerBytes) and -2
        val payload = ByteArray(uncompressedBytes)
        System.arraycopy(deflated, 0, payload, 0, headerBytes)
        // The first half of the region fills the odd slots and the second half the even ones. For
        // example, with 0 leading bytes and 5 total, oddCount is 2, payload 0..3 take deflated 2,
        // 0, 3, 1, and byte 4 is copied as is.
        repeat(checksummed shr 1) { pair ->
            val output = headerBytes + 2 * pair
            payload[output] = deflated[headerBytes + oddCount + pair]
            payload[output + 1] = deflated[headerBytes + pair]
        }
        val trailingStart = headerBytes + checksummed
        System.arraycopy(deflated, trailingStart, payload, trailingStart, uncompressedBytes - headerBytes - checksummed)

        val crc = CRC32().apply { update(payload) }
        // Exceptions thrown here, by require or by inflation reach resolve's runCatching and
        // trigger the fallback.
        check(crc.value == expectedCrc) { "packed face model failed its checksum" }
        return payload
    }

    private fun inflateRaw(packed: ByteArray, expected: Int): ByteArray {
        val inflater = Inflater(true)
        return try {
            // Raw inflation needs one extra trailing byte of input.
            inflater.setInput(packed.copyOf(packed.size + 1), HEADER_BYTES, packed.size - HEADER_BYTES + 1)
            val output = ByteArray(expected)
            var position = 0
            while (position < expected) {
                val count = inflater.inflate(output, position, expected - position)
                // The loop ends when there is no output and no way to progress; the check below
                // then rejects a short stream.
                if (count == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
                    break
                }
                position += count
            }
            // The check also requires that no bytes remain past the expected size and that the
            // stream has ended.
            check(position == expected && inflater.inflate(ByteArray(1)) == 0 && inflater.finished()) {
                "packed face model failed its checksum"
            }
            output
        } finally {
            // This frees the inflater's native memory even when inflation throws.
            inflater.end()
        }
    }
}
