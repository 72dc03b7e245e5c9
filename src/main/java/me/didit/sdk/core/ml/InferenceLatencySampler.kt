package me.didit.sdk.core.ml

/**
 * Collects detector inference latencies for one run and summarises them as percentiles.
 * Recording and draining may happen on different threads.
 */
class InferenceLatencySampler {
    /** Median and 95th-percentile latency in milliseconds over [samples] inferences. */
    data class Summary(val p50Ms: Float, val p95Ms: Float, val samples: Int)

    private val samples = ArrayList<Float>()

    @Synchronized
    fun record(latencyMs: Float) {
        samples.add(latencyMs)
    }

    @Synchronized
    fun reset() {
        samples.clear()
    }

    /** Summarises and clears the samples; null when none were recorded. */
    @Synchronized
    fun drain(): Summary? {
        if (samples.isEmpty()) return null
        val sorted = samples.sorted()
        samples.clear()
        return Summary(percentile(sorted, 0.50), percentile(sorted, 0.95), sorted.size)
    }

    // Nearest rank: the smallest sample with at least [fraction] of the samples at or below it.
    private fun percentile(sorted: List<Float>, fraction: Double): Float =
        sorted[(Math.ceil(fraction * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)]
}
