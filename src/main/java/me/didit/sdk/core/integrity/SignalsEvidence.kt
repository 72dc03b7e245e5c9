package me.didit.sdk.core.integrity

/**
 * Serializes [DeviceIntegrity]'s four probes into the compact `v=2`
 * evidence segment. Each [Collector] serializes its first probe reading once
 * and serves that cached segment afterwards.
 */
internal object SignalsEvidence {

    private const val MAX_COLLECTOR_LENGTH = 24
    private const val MAX_VERSION_LENGTH = 16

    /** Process-wide collector for this SDK version. */
    val process: Collector = Collector("4.16.2", ::readProbes)

    /** The cached evidence segment of [process]. */
    val processValue: String
        get() = process.evidence()

    /** The evidence collector label: "a" plus the sanitized SDK version, at most 24 chars. */
    fun collector(sdkVersion: String): String =
        ("a" + ascii(sdkVersion)).take(MAX_COLLECTOR_LENGTH)

    /**
     * Deterministic single-line v=2 JSON:
     * `{"v":2,"p":"android","cv":"<collector>","hk":<h>,"em":<e>,"dbg":<d>,"rt":<r>,"sv":"<sdk-version>"}`
     */
    fun serialize(probes: Probes, collector: String, sdkVersion: String): String =
        buildString {
            append("{\"v\":2,\"p\":\"android\",\"cv\":\"")
            // Callers may pass any collector string, so it is sanitized and capped again here.
            append(ascii(collector).take(MAX_COLLECTOR_LENGTH))
            append("\",\"hk\":").append(flag(probes.hooking))
            append(",\"em\":").append(flag(probes.emulator))
            append(",\"dbg\":").append(flag(probes.debugger))
            append(",\"rt\":").append(flag(probes.rooted))
            append(",\"sv\":\"").append(ascii(sdkVersion).take(MAX_VERSION_LENGTH))
            append("\"}")
        }

    /**
     * Caches the serialized evidence for one SDK version; it is built once
     * from the first probe reading that needs it.
     */
    class Collector(
        private val sdkVersion: String,
        private val reader: () -> ProbeReading,
    ) {
        /**
         * Not volatile, so every read and write happens under this object's monitor.
         */
        private var cached: String? = null

        /** The cached v=2 evidence segment, built on first use. */
        @Synchronized
        fun evidence(): String = cached ?: build(reader())

        /** The cached evidence segment together with a fresh probe reading. */
        fun collect(): Collected {
            // The first check only reads the cache. Once a segment exists, probes are read outside
            // the lock so callers don't queue behind a slow probe pass.
            val current = synchronized(this) { cached }
            if (current != null) return Collected(current, reader())
            // On first build, the reading is taken inside the lock and checked again. The segment
            // that gets cached then comes from the same reading returned, and racing threads build
            // only once.
            return synchronized(this) {
                val reading = reader()
                Collected(cached ?: build(reading), reading)
            }
        }

        private fun build(reading: ProbeReading): String {
            // Only the evidence view is serialized; the legacy view is never cached.
            val serialized = serialize(reading.evidence, collector(sdkVersion), sdkVersion)
            cached = serialized
            return serialized
        }
    }

    class ProbeReading(val evidence: Probes, val legacy: Probes)

    /** A cached evidence segment plus the probe reading it was returned with. */
    class Collected(val evidence: String, val reading: ProbeReading)

    /** Probe results: true/false when known, null when unknown. */
    data class Probes(
        val hooking: Boolean?,
        val emulator: Boolean?,
        val debugger: Boolean?,
        val rooted: Boolean?,
    )

    /**
     * Unknown becomes the unquoted JSON literal null, not "0".
     */
    private fun flag(found: Boolean?): String = when (found) {
        true -> "1"
        false -> "0"
        null -> "null"
    }

    /** One pass over all probes: evidence and legacy views come from the same answers. */
    fun readProbes(): ProbeReading {
        val hooking = DeviceIntegrity.hookingAnswer()
        val emulator = DeviceIntegrity.emulatorAnswer()
        val debugger = DeviceIntegrity.debuggerAnswer()
        val rooted = DeviceIntegrity.rootedAnswer()
        return ProbeReading(
            Probes(
                hooking = hooking.evidence,
                emulator = emulator.evidence,
                debugger = debugger.evidence,
                rooted = rooted.evidence,
            ),
            Probes(
                hooking = hooking.legacy,
                emulator = emulator.legacy,
                debugger = debugger.legacy,
                rooted = rooted.legacy,
            ),
        )
    }

    /** Keep chars that cannot break a JSON string: printable non-space ASCII, no `"` / `\`. */
    private fun ascii(value: String): String =
        buildString {
            for (ch in value) {
                // The range 0x21..0x7E drops space and control chars, and dropping `"` and `\`
                // means no escaping is needed. For example, "4.16.2 beta" becomes "4.16.2beta".
                if (ch.code in 0x21..0x7E && ch != '"' && ch != '\\') append(ch)
            }
        }
}
