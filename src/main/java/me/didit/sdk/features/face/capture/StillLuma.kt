package me.didit.sdk.features.face.capture

import android.graphics.Bitmap
import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

object StillLuma {
    const val DARK_MEAN_LUMA = 60.0
    /**
     * Every 100th pixel is sampled by its row-major index, and the stride carries across row ends.
     */
    const val SAMPLE_STRIDE = 100

    /** English: Mean luma from packed ARGB ints (BT.601). Strided sampling. */
    /** Português: Luma média em ints ARGB empacotados (BT.601). Amostragem em stride. */
    fun meanLuma(argb: IntArray): Double {
        var sum = 0.0
        var count = 0
        var i = 0
        while (i < argb.size) {
            sum += luma(argb[i])
            count++
            i += SAMPLE_STRIDE
        }
        // An empty array gives 0/0 = NaN, and isDark(NaN) is false.
        return sum / count
    }

    /**
     * English: Streams rows via [readRow]; only rows holding a sample are read.
     * Português: Recebe linhas via [readRow]; só as linhas com amostra são lidas.
     */
    fun meanLuma(width: Int, height: Int, readRow: (y: Int, buffer: IntArray) -> Unit): Double {
        val row = IntArray(width)
        var sum = 0.0
        var count = 0
        // This is the global index of the next sample, held as a Long so width * height cannot
        // overflow.
        var nextSample = 0L
        for (y in 0 until height) {
            val rowStartIndex = y.toLong() * width
            val rowEndIndex = rowStartIndex + width
            // Rows that contain no sampled index are never read. When the width is under 100, most
            // rows are skipped.
            if (nextSample >= rowEndIndex) continue
            readRow(y, row)
            while (nextSample < rowEndIndex) {
                sum += luma(row[(nextSample - rowStartIndex).toInt()])
                count++
                nextSample += SAMPLE_STRIDE
            }
        }
        return sum / count
    }

    /** English: Samples the whole [Bitmap]; returns false if reading pixels fails. */
    /** Português: Amostra o [Bitmap] inteiro; retorna false se a leitura dos pixels falhar. */
    fun isDark(still: Bitmap): Boolean = try {
        isDark(meanLuma(still.width, still.height) { y, row ->
            still.getPixels(row, 0, still.width, 0, y, still.width, 1)
        })
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[StillLuma] ${e.message}")
        // Any failure to read pixels counts as not dark.
        false
    }

    /** English: True when the mean luma is below [DARK_MEAN_LUMA]. */
    /** Português: Verdadeiro quando a luma média está abaixo de [DARK_MEAN_LUMA]. */
    fun isDark(meanLuma: Double): Boolean = meanLuma < DARK_MEAN_LUMA

    fun luma(argb: Int): Double {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        // These are the BT.601 weights. Alpha is ignored.
        return 0.299 * r + 0.587 * g + 0.114 * b
    }
}
