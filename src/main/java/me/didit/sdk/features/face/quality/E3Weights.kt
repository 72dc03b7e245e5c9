/*
 * Decodes a DE3W weights blob into one E3Net per seed. A header holding magic, version and seed
 * count is followed by one little-endian mu and sd double per net, then a zlib stream of
 * half-precision values stored as two byte planes. Each net's slice of floats is cut into layers
 * in the order loadNet reads them.
 */
package me.didit.sdk.features.face.quality

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater

/**
 * Parses the shipped weights stream back into per-net parameter arrays.
 * Fails on any layout mismatch.
 */
internal object E3Weights {
    private val MAGIC = byteArrayOf('D'.code.toByte(), 'E'.code.toByte(), '3'.code.toByte(), 'W'.code.toByte())
    private const val VERSION = 1

    /**
     * Must equal what loadNet consumes: each 9-input layer needs 10 values per output, each dense
     * layer (in+1)*out, plus the head; for widths [8, 16] that is 80 + 276 + 17 = 373.
     */
    private val VALUES_PER_NET: Int = run {
        val dim0 = WIDTHS[0] * 10
        val dims = WIDTHS.indices.drop(1).sumOf { b ->
            val inDim = if (b == 1) WIDTHS[0] + 2 else WIDTHS[b - 1]
            (inDim + 1) * WIDTHS[b] + inDim * 10
        }
        dim0 + dims + WIDTHS.last() + 1
    }

    fun parse(bytes: ByteArray): List<E3Net> {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size > 6 && bytes.copyOfRange(0, 4).contentEquals(MAGIC) && bytes[4] == VERSION.toByte()) {
            "not a DE3W v$VERSION weights file"
        }
        val seeds = bytes[5].toInt() and 0xff
        require(seeds > 0) { "no nets" }

        // Pairs are mu then sd for each net, so the zlib stream starts after seeds * 16 header
        // bytes.
        val muSD = DoubleArray(seeds * 2) { buf.getDouble(6 + it * 8) }
        // High bytes of all halves come first, then all low bytes.
        val inflated = inflate(bytes, 6 + seeds * 16, seeds * 2 * VALUES_PER_NET)
        // Float i joins byte i of the high plane with byte N + i of the low plane, where N is the
        // total value count.
        val floats = FloatArray(seeds * VALUES_PER_NET) { i ->
            halfToFloat(
                ((inflated[i].toInt() and 0xff) shl 8) or (inflated[seeds * VALUES_PER_NET + i].toInt() and 0xff),
            )
        }

        return (0 until seeds).map { o ->
            loadNet(muSD[o * 2], muSD[o * 2 + 1], floats.copyOfRange(o * VALUES_PER_NET, (o + 1) * VALUES_PER_NET))
        }
    }

    private fun inflate(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        val inflater = Inflater()
        try {
            inflater.setInput(bytes, offset, bytes.size - offset)
            // One spare byte lets an over-long stream show up as produced exceeding length.
            val out = ByteArray(length + 1)
            var produced = 0
            while (!inflater.finished() && produced < out.size) {
                val n = inflater.inflate(out, produced, out.size - produced)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                produced += n
            }
            require(inflater.finished() && produced == length && inflater.remaining == 0) {
                "weights stream is truncated or too long"
            }
            return out.copyOf(length)
        } finally {
            inflater.end()
        }
    }

    /** IEEE 754 half-precision bits to float. */
    private fun halfToFloat(bits: Int): Float {
        val sign = if ((bits and 0x8000) != 0) -1.0 else 1.0
        val exp = (bits shr 10) and 0x1f
        val mant = bits and 0x3ff
        val value = when (exp) {
            // Exponent 0 is subnormal with no implicit leading 1; through the normal branch,
            // 0x3C00 decodes to 1.0 and 0xC000 to -2.0.
            0 -> sign * Math.scalb(1.0, -14) * (mant / 1024.0)
            31 -> if (mant != 0) Double.NaN else sign * Double.POSITIVE_INFINITY
            else -> sign * Math.scalb(1.0, exp - 15) * (1 + mant / 1024.0)
        }
        return value.toFloat()
    }

    private fun loadNet(mu: Double, sd: Double, values: FloatArray): E3Net {
        var at = 0
        // Slices are taken back to back, weights before biases, so reordering the layers here
        // changes which values each layer gets.
        fun take(count: Int): FloatArray = values.copyOfRange(at, at + count).also { at += count }
        fun layer(inDim: Int, outDim: Int) = E3Layer(take(inDim * outDim), take(outDim))
        val stem = layer(9, WIDTHS[0])
        val blocks = (1 until WIDTHS.size).map { b ->
            val inDim = if (b == 1) WIDTHS[0] + 2 else WIDTHS[b - 1]
            E3Block(layer(9, inDim), layer(inDim, WIDTHS[b]))
        }
        return E3Net(mu, sd, stem, blocks, layer(WIDTHS.last(), 1))
    }
}
