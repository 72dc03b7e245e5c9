package me.didit.sdk.core.integrity

import android.content.Context
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import java.io.File
import java.lang.reflect.Modifier
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Live-capture guard: tamper and injection signals gathered around the
 * capture session.
 *
 * Each check that cannot run locally reports `null` and is listed under
 * `environment.undetermined` instead of clearing its flag.
 */
object CaptureIntegrity {

    // Suspected-signal reason codes.
    const val CAMERA_HOOK_DETECTED = "camera_hook_detected"
    const val INJECTED_LIBRARY = "injected_library"
    const val FRIDA_DETECTED = "frida_detected"
    const val EMULATOR_CAMERA = "emulator_camera"
    const val SCREEN_CAPTURE_ACTIVE = "screen_capture_active"
    const val EXTERNAL_CAMERA_ACTIVE = "external_camera_active"
    const val CAMERA_METADATA_INCONSISTENT = "camera_metadata_inconsistent"

    /** Evidence prefix marking a hook-bridge class name from [DeviceIntegrity]. */
    private const val BRIDGE_PREFIX = "bridge:"

    // Injected / injecting native libraries (LSPosed-family markers). Frida is
    // reported separately.
    private val INJECTED_LIBRARY_MARKERS = listOf("lspd", "lsplant", "libxposed")

    /** `/proc/self/maps` entries under these roots are treated as injected
     *  modules. */
    private val INJECTED_LIBRARY_DIRS = listOf("/data/adb/", "/data/local/tmp/")

    /** `/data/local/tmp/.studio/` hosts the android-studio-agent / debugger. */
    private const val STUDIO_AGENT_DIR = "/data/local/tmp/.studio/"

    private val FRIDA_MARKERS = listOf("frida", "gum-js-loop")
    private const val FRIDA_PORT = 27042
    private const val PORT_TIMEOUT_MS = 100

    /** Bound on injected-library entries reported. */
    private const val MAX_EVIDENCE = 5

    // Virtual-camera artefacts: a `Camera1` folder holding known injector
    // file names. [VCAM_FILE_NAMES] is `internal` so tests assert against the
    // real constant, not a copy.
    private const val VCAM_DIR = "Camera1"
    internal val VCAM_FILE_NAMES = listOf(
        "virtual.mp4",
        "1000.bmp",
        "disable.jpg",
        "no_toast.jpg",
        "private_dir.jpg",
    )

    // Capture-path framework methods checked for a native declaration.
    private val CAMERA_PATH_METHODS = listOf(
        Triple(CameraManager::class.java, "openCamera", arrayOf(String::class.java, CameraDevice.StateCallback::class.java, Handler::class.java)),
        Triple(ImageReader::class.java, "acquireLatestImage", emptyArray<Class<*>>()),
        Triple(ImageReader::class.java, "acquireNextImage", emptyArray<Class<*>>()),
    )

    /**
     * Nulls are serialized so an unevaluated check or a null `frame_injection_suspected` stays in
     * the JSON as null instead of the key being dropped.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    /** The report as a JSON string — the method-channel return value. */
    fun json(context: Context, kind: CaptureKind): String = gson.toJson(report(context, kind))

    /**
     * Collect the report for [kind]. One-shot checks run live; for a native
     * camera the open session's state is folded in:
     * - [CAMERA_HOOK_DETECTED] — also a hook frame recorded on the capture callbacks.
     * - [CAMERA_METADATA_INCONSISTENT] — an impossible or inconsistent camera reading.
     * - [EXTERNAL_CAMERA_ACTIVE] — an external camera in use.
     */
    fun report(context: Context, kind: CaptureKind): Map<String, Any?> {
        val environment = LinkedHashMap<String, Any?>()
        val checks = LinkedHashMap<String, Boolean?>()

        // The session is only attached to a live camera. Read it once; a selfie
        // report has none.
        val session = if (kind.nativeCamera) CaptureIntegrityMonitor.current() else null

        val hookEvidence = probe { cameraHookEvidence(context, session) }
        // A null is "not evaluated", never "not detected". Every non-bridge
        // evidence entry enters the breakdown; a named bridge is reported as
        // injected code below.
        val bridge = hookEvidence?.let { hookingBridge(it) }
        val hookStatus = hookEvidence != null
        val hookBreakdown = hookEvidence?.let { cameraHookProof(it) }
        if (!hookBreakdown.isNullOrEmpty()) environment["camera_hook"] = hookBreakdown
        // Evidence holding only a bridge entry leaves this false; the bridge is reported under
        // INJECTED_LIBRARY instead.
        checks[CAMERA_HOOK_DETECTED] = if (hookStatus) !hookBreakdown.isNullOrEmpty() else null

        // One maps read shared by two checks.
        val maps = probe {
            // An unreadable file gives null, so both checks that depend on it report "not
            // evaluated".
            val file = File("/proc/self/maps")
            if (file.canRead()) file.readLines() else null
        }
        val injectedStatus = maps != null
        val injected = maps?.let { injectedLibraries(it) }
        if (!injected.isNullOrEmpty()) environment["injected_libraries"] = injected
        checks[INJECTED_LIBRARY] = if (injectedStatus) !injected.isNullOrEmpty() else null
        // A loaded hook-bridge class is injected code in the capturing process
        // even when no mapping shows it.
        if (bridge != null) {
            environment["hooking_bridge"] = bridge
            checks[INJECTED_LIBRARY] = true
        }

        val frida = probe { fridaEvidence(maps) }
        val fridaStatus = frida != null
        if (!frida.isNullOrEmpty()) environment["frida"] = frida
        // A detector that could not run must not clear the flag (a null maps or
        // thread listing is already folded into `frida` by fridaEvidence).
        checks[FRIDA_DETECTED] = if (fridaStatus) !frida.isNullOrEmpty() else null

        checks[EMULATOR_CAMERA] = DeviceIntegrity.isEmulator()

        val presentations = probe { presentationDisplays(context) }
        val presentationStatus = presentations != null
        if (!presentations.isNullOrEmpty()) environment["presentation_displays"] = presentations
        checks[SCREEN_CAPTURE_ACTIVE] = if (presentationStatus) !presentations.isNullOrEmpty() else null

        if (kind.nativeCamera) {
            // null = no session, false = measured and consistent,
            // true = impossible or inconsistent reading observed.
            checks[CAMERA_METADATA_INCONSISTENT] = session?.let {
                // `impossible` short-circuits, so the consistency verdict is taken under the lock
                // only when needed.
                if (it.impossible) true else synchronized(it) { it.consistency.verdict() }
            }
            // Null when no session is open.
            checks[EXTERNAL_CAMERA_ACTIVE] = session?.external
            session?.let {
                // A `frames` entry in facts would be replaced by these counters.
                environment["camera"] = it.facts + mapOf(
                    "frames" to synchronized(it) { it.consistency.counters() },
                )
            }
        }

        probe { modelFacts() }?.let { environment["model"] = it }

        return assemble(
            kind = kind,
            measuredAtMs = System.currentTimeMillis(),
            checks = checks,
            environment = environment,
            cameraFacts = session?.facts,
        )
    }

    /**
     * Shape the report from already-collected inputs — kept free of every
     * platform call so the assembly, the `undetermined` projection and the
     * verdict are unit-testable on the host. `frame_injection_suspected` is
     * true when any signal is suspected, false when every signal ran clean,
     * null otherwise; `undetermined` lists every signal that could not run here.
     */
    internal fun assemble(
        kind: CaptureKind,
        measuredAtMs: Long,
        checks: Map<String, Boolean?>,
        environment: Map<String, Any?>,
        cameraFacts: Map<String, Any?>?,
    ): Map<String, Any?> {
        val suspected = checks.filterValues { it == true }
        // Order matters. Any true wins, otherwise all-false gives false, and any remaining null
        // gives null. For example, {a: true, b: null} gives true with reasons [a], while {a:
        // false, b: null} gives null with undetermined [b].
        val frameInjection: Boolean? = when {
            suspected.isNotEmpty() -> true
            checks.values.all { it == false } -> false
            else -> null
        }
        return linkedMapOf(
            "version" to 1,
            "capture" to kind.wire,
            "platform" to "android",
            "measured_at_ms" to measuredAtMs,
            "frame_injection_suspected" to frameInjection,
            "reasons" to suspected.keys.toList(),
            // The capturing camera, labelled by its camera id.
            "track" to cameraFacts?.let {
                mapOf("label" to it["camera_id"], "kind" to "camera")
            },
            "environment" to environment +
                ("undetermined" to checks.filterValues { it == null }.keys.toList()),
        )
    }

    // ── Checks ──────────────────────────────────────────────────────────────

    /**
     * Evidence that the capture path is hooked: a loadable hook-bridge class,
     * native capture-path declarations, a recorded hook frame and vcam
     * artefacts, each collected independently.
     */
    private fun cameraHookEvidence(
        context: Context,
        session: CaptureIntegrityMonitor.Session?,
    ): List<String> {
        val evidence = mutableListOf<String>()
        // Framework-level hook engines, detected by a loadable class.
        DeviceIntegrity.hookingClassNames.firstOrNull { name ->
            runCatching { Class.forName(name) }.isSuccess
        }?.let { evidence += BRIDGE_PREFIX + it }
        // Capture-path framework methods that resolve as native declarations.
        for ((owner, name, params) in CAMERA_PATH_METHODS) {
            // A method that does not resolve throws, and that is read here as not native.
            if (runCatching { isNativeMethod(owner, name, *params) }
                    .getOrDefault(false)
            ) evidence += "native:${owner.simpleName}.$name"
        }
        // A hook frame recorded on the SDK's capture callbacks.
        session?.let { synchronized(it) { it.hookFrame } }?.let { evidence += "stack:$it" }
        // Known vcam artefacts in the `Camera1` folders.
        vcamDirs(context).forEach { dir ->
            vcamArtefacts(dir.list()?.toList().orEmpty()).forEach { name -> evidence += "vcam:$name" }
        }
        return evidence
    }

    /** The evidence entries reported in the `camera_hook` breakdown: every
     *  entry except the hook-bridge name. */
    internal fun cameraHookProof(evidence: List<String>): List<String> =
        evidence.filterNot { it.startsWith(BRIDGE_PREFIX) }

    /** The hooking engine named in [evidence], if any. */
    internal fun hookingBridge(evidence: List<String>): String? =
        evidence.firstOrNull { it.startsWith(BRIDGE_PREFIX) }?.removePrefix(BRIDGE_PREFIX)

    /** Whether [owner].[name] resolves to a NATIVE declaration. Throws when the
     *  method does not resolve; the caller reads that as not-native. */
    internal fun isNativeMethod(owner: Class<*>, name: String, vararg parameters: Class<*>): Boolean =
        Modifier.isNative(owner.getDeclaredMethod(name, *parameters).modifiers)

    /**
     * The `Camera1` folders a virtual camera reads from: under the app's
     * scoped external dir (when available) and under the public DCIM dir.
     * Only the directories are listed, files are never read.
     */
    @Suppress("DEPRECATION")
    private fun vcamDirs(context: Context): List<File> {
        val scopedRoot = context.getExternalFilesDir(null)
        val dcimRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        return listOfNotNull(
            scopedRoot?.let { File(it, VCAM_DIR) },
            File(dcimRoot, VCAM_DIR),
        )
    }

    /** The known vcam artefact names in a directory listing, matched
     *  case-insensitively. Pure. */
    internal fun vcamArtefacts(entries: List<String>): List<String> =
        entries.filter { it.lowercase() in VCAM_FILE_NAMES }

    /**
     * Mappings whose backing path matches a known injected / injecting
     * library. Pure so it is host-testable; the shared hook markers come from
     * [DeviceIntegrity.isHookingMapLine].
     */
    internal fun injectedLibraries(mapsLines: List<String>): List<String> =
        mapsLines.mapNotNull { line ->
            val raw = line.substringAfter('/', "").ifEmpty { null } ?: return@mapNotNull null
            val path = "/$raw"
            val lower = path.lowercase()
            // android-studio-agent / debugger mappings are not an injector.
            if (lower.startsWith(STUDIO_AGENT_DIR)) return@mapNotNull null
            val suspect = INJECTED_LIBRARY_DIRS.any { lower.startsWith(it) } ||
                INJECTED_LIBRARY_MARKERS.any { it in lower } ||
                DeviceIntegrity.isHookingMapLine(lower)
            if (suspect) path else null
        }.distinct().take(MAX_EVIDENCE)

    /** Frida via three signals (loaded module, thread name, listening port);
     *  `null` when none could run. Takes the already-read maps lines so the
     *  caller reads the file once. */
    private fun fridaEvidence(maps: List<String>?): List<String>? {
        // A null listing makes threads unknown. A single unreadable `comm` file is skipped without
        // voiding the rest.
        val threads = File("/proc/self/task").listFiles()?.mapNotNull { dir ->
            runCatching { File(dir, "comm").readText().trim() }.getOrNull()
        }
        // The socket probe is skipped on the main thread, where blocking network I/O is not
        // allowed; the port then counts as "could not run" (null), not as closed.
        val portOpen = if (Looper.myLooper() == Looper.getMainLooper()) null else fridaPortOpen()
        // Null only when all three sources failed. If some ran, a missing source is treated as
        // empty or closed; for example, maps null, threads readable and port closed gives an empty
        // list, so the flag reads false.
        if (maps == null && threads == null && portOpen == null) return null
        return fridaEvidence(maps.orEmpty(), threads.orEmpty(), portOpen == true)
    }

    /** Pure twin of [fridaEvidence] for unit tests. */
    internal fun fridaEvidence(mapsLines: List<String>, threadNames: List<String>, portOpen: Boolean): List<String> {
        val evidence = mutableListOf<String>()
        // Only the first matching mapping and the first matching thread are reported, at most one
        // entry each.
        mapsLines.firstOrNull { line ->
            val lower = line.lowercase()
            FRIDA_MARKERS.any { it in lower }
        }?.let { evidence += "library:${it.substringAfterLast('/')}" }
        threadNames.firstOrNull { name ->
            val lower = name.lowercase()
            FRIDA_MARKERS.any { it in lower }
        }?.let { evidence += "thread:$it" }
        if (portOpen) evidence += "port:$FRIDA_PORT"
        return evidence
    }

    /** frida-server's default port. Local and refused instantly when absent;
     *  null when the probe itself could not run. */
    private fun fridaPortOpen(): Boolean? = try {
        // `use` closes the socket on success and on every exception path.
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", FRIDA_PORT), PORT_TIMEOUT_MS)
            true
        }
    } catch (e: ConnectException) {
        false
    } catch (e: Throwable) {
        null
    }

    /** Names of presentation displays (an HDMI output, a cast target).
     *  Presence is a suspected signal. */
    private fun presentationDisplays(context: Context): List<String>? {
        val manager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
        return manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).map { it.name }
    }

    /** The diagnostic model-name comparison between [Build.MODEL] and the
     *  `ro.product.model` property, shipped for inspection and never scored.
     *  `null` on the main thread, so the property read never blocks it. */
    private fun modelFacts(): Map<String, Any?>? {
        // The getprop child process is only started off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        val process = ProcessBuilder("getprop", "ro.product.model").start()
        val property = try {
            process.inputStream.bufferedReader().use { it.readText() }.trim()
        } finally {
            process.errorStream.close()
            process.outputStream.close()
            process.destroy()
        }
        return mapOf(
            "build_model" to Build.MODEL,
            "property_model" to property,
            "mismatch" to (property.isNotEmpty() && property != Build.MODEL),
        )
    }

    /** Run [block], swallowing any failure (a denied `/proc` read, a missing
     *  getprop binary). Null reads as "could not run" to the caller. */
    private inline fun <T> probe(block: () -> T): T? = try {
        // Throwable is caught, including Errors, so no single probe can abort the report.
        block()
    } catch (e: Throwable) {
        null
    }
}
