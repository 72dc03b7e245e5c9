package me.didit.sdk.core.integrity

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Debug
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import me.didit.sdk.core.utils.DeviceInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Root / hooking / debugger / emulator / capture-device probes. */
internal object DeviceIntegrity {

    /** Outcome of a single probe. */
    enum class Look {
        FOUND,
        ABSENT,
        UNKNOWN,
        THREW,
    }

    /** One probe family's result: the tri-state [evidence] and the [legacy] verdict. */
    data class Answer(val evidence: Boolean?, val legacy: Boolean?)

    /** Collapse looks into one value: any FOUND → true, all ABSENT → false, else null. */
    private fun combine(looks: List<Look>): Boolean? = when {
        /**
         * FOUND outranks THREW and UNKNOWN, so one hit decides even when other probes failed. An
         * empty list would give false.
         */
        looks.any { it == Look.FOUND } -> true
        looks.all { it == Look.ABSENT } -> false
        else -> null
    }

    /**
     * Classify one `stat()` outcome. A successful call means present; `ENOENT`/`ENOTDIR` mean
     * absent, any other errno is inconclusive. Non-`ErrnoException` throws become [Look.THREW].
     */
    internal fun statLook(path: String, stat: (String) -> Unit = { Os.stat(it) }): Look = try {
        stat(path)
        Look.FOUND
    } catch (e: ErrnoException) {
        when (e.errno) {
            // ENOTDIR covers a path whose parent component is a regular file, which still means
            // the target is not there.
            OsConstants.ENOENT, OsConstants.ENOTDIR -> Look.ABSENT
            else -> Look.UNKNOWN
        }
    } catch (e: Exception) {
        // Only Exceptions are caught here; Errors propagate to the caller, and [look] turns them
        // into THREW.
        Look.THREW
    }

    /** Known root-manager fingerprints checked for file/binary presence. */
    private val ROOT_BINARY_PATHS = listOf(
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su",
        "/system/bin/magisk", // Magisk
        "/sbin/magisk", // Magisk
        "/data/adb/magisk", // Magisk install dir
        "/data/adb/modules" // Magisk modules
    )

    /** Entry classes of Xposed-family hooking frameworks, probed by name. */
    private val HOOKING_CLASS_NAMES = listOf(
        "de.robv.android.xposed.XposedBridge",
        "de.robv.android.xposed.XposedHelpers",
        "org.lsposed.lspd.core.Main",
    )

    /** Name markers searched case-insensitively over `/proc/self/maps`. */
    private val HOOKING_LIBRARY_MARKERS = listOf("frida", "xposed", "lspos", "substrate", "riru", "zygisk")

    /** True when a `/proc/self/maps` line maps a known hooking-framework library. */
    internal fun isHookingMapLine(line: String): Boolean =
        line.lowercase().let { lower -> HOOKING_LIBRARY_MARKERS.any { it in lower } }

    /**
     * One `/proc/self/maps` read, one verdict.
     * - [Unreadable] — the file is not readable; inconclusive.
     * - [Threw] — opening or reading failed; inconclusive, never clean.
     * - [Scanned] — [markerFound]: a mapping line named a hooking library; [empty]: the file
     *   produced zero lines.
     */
    internal sealed interface MapsScan {
        object Unreadable : MapsScan
        object Threw : MapsScan
        data class Scanned(val markerFound: Boolean, val empty: Boolean) : MapsScan
    }

    /**
     * Stream [maps] line by line and answer from one pass. Stops at the first marker; a read
     * error is contained as [MapsScan.Threw], never misread as clean.
     */
    internal fun scanMaps(maps: File): MapsScan {
        return try {
            // Returns from the function directly, bypassing the Scanned result.
            if (!maps.canRead()) return MapsScan.Unreadable
            maps.bufferedReader().use { reader ->
                var markerFound = false
                var empty = true
                for (line in reader.lineSequence()) {
                    // Set before the marker test so a marker on the very first line still reports
                    // a non-empty file.
                    empty = false
                    if (isHookingMapLine(line)) {
                        markerFound = true
                        // Stopping early is safe because `empty` is already false once any line
                        // was read.
                        break
                    }
                }
                MapsScan.Scanned(markerFound, empty)
            }
        } catch (e: Exception) {
            MapsScan.Threw
        }
    }

    /**
     * Classify one class-resolution outcome: loaded → FOUND, [ClassNotFoundException] → ABSENT,
     * anything else thrown → UNKNOWN.
     */
    internal fun classLook(name: String, load: (String) -> Unit = { Class.forName(it) }): Look =
        try {
            load(name)
            Look.FOUND
        } catch (e: ClassNotFoundException) {
            Look.ABSENT
        } catch (e: Throwable) {
            // LinkageError or initializer exceptions: inconclusive.
            Look.UNKNOWN
        }

    /**
     * Each access returns a fresh copy of the list.
     */
    internal val rootBinaryPaths: List<String> get() = ROOT_BINARY_PATHS.toList()
    internal val hookingClassNames: List<String> get() = HOOKING_CLASS_NAMES.toList()

    /** Runs one probe; anything it throws becomes [Look.THREW]. */
    internal fun look(check: () -> Look): Look = try {
        // Catches Throwable, so Errors that the individual probes let through still become THREW
        // instead of escaping.
        check()
    } catch (e: Throwable) {
        Look.THREW
    }

    /**
     * Each root path is probed with `stat()`. Legacy verdict: the first decisive look wins —
     * FOUND → true, THREW → null; with neither, false. Evidence: any found → true, all absent →
     * false, otherwise null.
     */
    internal fun rootedAnswer(lookAt: (String) -> Look = { path -> look { statLook(path) } }): Answer {
        val per = ROOT_BINARY_PATHS.map(lookAt)
        // Only FOUND and THREW stop the search, so an UNKNOWN errno counts as absent here.
        // Example: with path 2 THREW and path 5 FOUND, legacy is null while evidence is true.
        val legacy = when (per.firstOrNull { it == Look.FOUND || it == Look.THREW }) {
            Look.FOUND -> true
            Look.THREW -> null
            else -> false
        }
        return Answer(combine(per), legacy)
    }

    /**
     * The public probes expose only the legacy verdict; evidence is reachable only through the
     * internal answers.
     */
    fun isRooted(): Boolean? = rootedAnswer().legacy

    /**
     * Hooking is checked two ways: resolving known framework classes by name, and scanning
     * `/proc/self/maps` for hooking-library markers. Legacy: any class found → true; otherwise the
     * maps marker verdict when the scan completed, else null.
     */
    internal fun hookingAnswer(
        lookClass: (String) -> Look = { name -> look { classLook(name) } },
        maps: () -> MapsScan = { scanMaps(File("/proc/self/maps")) },
    ): Answer {
        val javaLooks = HOOKING_CLASS_NAMES.map(lookClass)
        val scan = maps()
        val mapsLook = when {
            scan is MapsScan.Scanned && scan.markerFound -> Look.FOUND
            // a live process always has mappings, so an empty read is not a clean one
            scan is MapsScan.Scanned && !scan.empty -> Look.ABSENT
            else -> Look.UNKNOWN
        }
        val legacy: Boolean? = when {
            javaLooks.any { it == Look.FOUND } -> true
            // Unlike the evidence path, an empty scan counts as clean here, because `markerFound`
            // is false.
            scan is MapsScan.Scanned -> scan.markerFound
            else -> null
        }
        // With every class ABSENT but the maps look UNKNOWN, evidence is null.
        return Answer(combine(javaLooks + mapsLook), legacy)
    }

    fun isHookingDetected(): Boolean? = hookingAnswer().legacy

    /** The verdict from one `/proc/self/status` read. */
    internal sealed interface StatusScan {
        /** The file is not readable: inconclusive, never "clean". */
        object Unreadable : StatusScan

        /** Opening or reading threw: inconclusive, never "clean". */
        object Threw : StatusScan

        /** The raw `TracerPid:` values read — normally one. */
        data class Tracers(val values: List<String>) : StatusScan
    }

    /** Stream [status] and collect the trimmed values of its `TracerPid:` lines. */
    internal fun scanStatus(status: File): StatusScan {
        return try {
            if (!status.canRead()) return StatusScan.Unreadable
            StatusScan.Tracers(
                status.bufferedReader().use { reader ->
                    reader.lineSequence().filter { it.startsWith("TracerPid:") }.map { it.substringAfter(':').trim() }.toList()
                },
            )
        } catch (e: Exception) {
            StatusScan.Threw
        }
    }

    /**
     * Combines `Debug.isDebuggerConnected()` with the `TracerPid` values from `/proc/self/status`
     * (a positive PID means a tracer is attached). Evidence is false only when the connection
     * check answered and every tracer value parsed as a PID; legacy needs the connection check.
     */
    internal fun debuggerAnswer(
        isConnected: () -> Boolean = { Debug.isDebuggerConnected() },
        status: () -> StatusScan = { scanStatus(File("/proc/self/status")) },
    ): Answer {
        // A throw from the connection check becomes null instead of failing the whole answer.
        val java = try { isConnected() } catch (e: Throwable) { null }
        val tracers = status()

        // Non-numeric or negative values become null, and "0" means no tracer. Example: ["0"]
        // gives [0] and can yield false, while ["abc"] gives [null] and keeps evidence at null.
        val fromTracers = (tracers as? StatusScan.Tracers)?.values?.map { it.toIntOrNull()?.takeIf { n -> n >= 0 } }
        // A tracer counts only for a PID above zero, and a failed scan (null list) counts as none
        // found.
        val tracerFound = fromTracers?.any { it != null && it > 0 } == true

        val legacy: Boolean? = when {
            java == null -> null
            // A failed connection check already returned null above, so even a tracer PID cannot
            // make legacy true without it.
            java || tracerFound -> true
            // An empty tracer list (no `TracerPid:` line) yields false here, while evidence stays
            // null for the same input.
            tracers is StatusScan.Tracers -> tracerFound
            else -> null
        }
        val evidence: Boolean? = when {
            java == true || tracerFound -> true
            // Requires at least one tracer value; with none, evidence falls to null.
            java != null && fromTracers != null && fromTracers.isNotEmpty() ->
                if (fromTracers.any { it == null }) null else false
            else -> null
        }
        return Answer(evidence, legacy)
    }

    fun isDebuggerAttached(): Boolean? = debuggerAnswer().legacy

    /** Emulator check via [DeviceInfo]; a read that throws answers null. */
    internal fun emulatorAnswer(read: () -> Boolean = DeviceInfo.Companion::isRunningOnEmulator): Answer {
        // Both fields carry the same value, because this probe has one source.
        val b: Boolean? = try { read() } catch (e: Throwable) { null }
        return Answer(b, b)
    }

    fun isEmulator(): Boolean? = emulatorAnswer().legacy

    /**
     * Best-effort external-capture-device presence check.
     * Scans [CameraManager.getCameraIdList] for any camera whose
     * LENS_FACING is [CameraCharacteristics.LENS_FACING_EXTERNAL] OR whose
     * INFO_SUPPORTED_HARDWARE_LEVEL is LEVEL_EXTERNAL.
     *
     * Returns true when at least one external camera is present, false
     * when the scan completed but found none, null when no camera service
     * is available or the check threw.
     */
    fun externalCaptureDevicePresent(context: Context): Boolean? =
        try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            if (cm == null) {
                null
            } else {
                // `any` stops at the first external camera. A throw on an earlier camera turns the
                // whole result into null, even if a later one is external.
                cm.cameraIdList.any { id ->
                    val chars = cm.getCameraCharacteristics(id)
                    val facing = chars.get(CameraCharacteristics.LENS_FACING)
                    val level = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    facing == CameraCharacteristics.LENS_FACING_EXTERNAL ||
                        level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL
                }
            }
        } catch (e: Throwable) {
            // Any failure (SecurityException, IllegalArgumentException, ...)
            // degrades the probe to "unknown".
            null
        }

    /**
     * Build the integrity block: schema, platform, SDK version and timestamp,
     * plus `security`, `environment` and `capture` maps. A probe that could
     * not answer leaves its key out of its map.
     *
     * @param context Application context used by the capture-device probe.
     */
    fun makeIntegrityBlock(context: Context): Map<String, Any> =
        makeIntegrityBlock(context, SignalsEvidence.readProbes().legacy)

    /** Same assembly, fed by an explicit probe read. */
    internal fun makeIntegrityBlock(context: Context, legacy: SignalsEvidence.Probes): Map<String, Any> {
        // Keys whose probe answered null are omitted, so absence means unknown, never false.
        val security = mutableMapOf<String, Any>().apply {
            legacy.rooted?.let { put("rootAccessible", it) }
            legacy.hooking?.let { put("hooking", it) }
            legacy.debugger?.let { put("debugger", it) }
        }

        val environment = mutableMapOf<String, Any>().apply {
            legacy.emulator?.let { put("emulator", it) }
        }

        val capture = mutableMapOf<String, Any>().apply {
            externalCaptureDevicePresent(context)?.let { put("externalDevice", it) }
        }

        // `collected_at` is taken after the probes ran, so it marks assembly time rather than
        // probe start.
        return mapOf(
            "schema_version" to 1,
            "platform" to "android",
            "sdk_version" to "4.16.2",
            "collected_at" to iso8601Now(),
            "security" to security,
            "environment" to environment,
            "capture" to capture,
        )
    }

    /**
     * ISO-8601 UTC timestamp with second precision ("YYYY-MM-DDTHH:MM:SSZ").
     * The formatter is bound to UTC; without that bind `SimpleDateFormat`
     * would emit local time wrapped in `Z`.
     */
    private fun iso8601Now(): String {
        // A new formatter on each call; `SimpleDateFormat` is not thread-safe, so one shared
        // instance would need locking.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
