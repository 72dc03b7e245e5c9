package me.didit.sdk.core.ml

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads and caches ML models from the server.
 *
 * Models are downloaded at runtime and cached locally under the app cache.
 */
object ModelDownloader {

    /** OkHttp client with a 2 min read timeout. */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Max download attempts per model before giving up. */
    private const val MAX_DOWNLOAD_ATTEMPTS = 3

    /** Base backoff delay between attempts (doubles each retry). */
    private const val RETRY_BASE_DELAY_MS = 400L

    /** Cache sub-directory under app cache. */
    private const val CACHE_DIR = "DiditModels"

    /**
     * One download per filename at a time, so concurrent callers never write
     * the same target file in parallel.
     *
     * A `Mutex` because the callers are coroutines: the waiting one must
     * *suspend* until the first has finished, which a blocking lock can't
     * express. [synchronized] only guards this map, never coroutine work,
     * because on Kotlin/JVM a `synchronized` block cannot span a suspension
     * point.
     */
    private val downloadLocks = mutableMapOf<String, Mutex>()

    /**
     * One Mutex per distinct filename, kept for the life of the process; the key ignores cacheDir,
     * so equal filenames in different directories also serialize.
     */
    private fun lockFor(filename: String): Mutex = synchronized(downloadLocks) {
        downloadLocks.getOrPut(filename) { Mutex() }
    }

    /**
     * Downloads the variants of a [DetectorModel] in order and initializes
     * the detector from the first one that is available and accepted.
     *
     * @param context Android context for cache directory access.
     * @param model The detector model to download.
     * @param forceRefresh When `true`, discard the cached detection model and
     *   download a fresh copy from the server. Off by default.
     * @param initialize Callback invoked with the cached model files.
     * @return The last error encountered, or `null` on success.
     */
    suspend fun initializeWithModel(
        context: Context,
        model: DetectorModel,
        forceRefresh: Boolean = false,
        initialize: (List<File>) -> Unit,
    ): Exception? {
        // Binds the app cache subdirectory and the configured web origin.
        return initializeWithModel(
            cacheDir = File(context.cacheDir, CACHE_DIR),
            model = model,
            forceRefresh = forceRefresh,
            baseUrl = ApiConfig.webUrl,
            initialize = initialize,
        )
    }

    /**
     * Testable overload: tries each model variant in order and initializes
     * from the first one that is fully downloaded and accepted by
     * [initialize] (which rejects a variant by throwing).
     *
     * @return The last encountered failure, or `null` on success.
     */
    internal suspend fun initializeWithModel(
        cacheDir: File,
        model: DetectorModel,
        forceRefresh: Boolean,
        baseUrl: String,
        initialize: (List<File>) -> Unit,
    ): Exception? {
        var firstError: Exception = ModelUnavailableException(
            "${model.name} detection model download failed"
        )

        for (variant in model.variants) {
            // A variant that fails to download is skipped without touching the returned error.
            val files = ensureAvailable(cacheDir, variant, forceRefresh, baseUrl) ?: continue
            try {
                // Runs off the caller's thread; a throw rejects this variant and the next one is
                // tried.
                withContext(Dispatchers.IO) { initialize(files) }
                return null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.w(
                        "DiditSDK",
                        "$LOG_TAG ${variant.joinToString { it.path }} rejected: ${e.message}"
                    )
                }
                // Each rejection overwrites the previous one, so the last rejection is returned.
                // If no variant downloads, the unavailable exception is returned.
                firstError = e
            }
        }

        return firstError
    }

    /**
     * Downloads every file of a [variant] or none of them.
     *
     * @return the cached files, or `null` when any asset failed to download;
     *   files fetched so far stay cached for the next attempt.
     */
    internal suspend fun ensureAvailable(
        cacheDir: File,
        variant: List<ModelAsset>,
        forceRefresh: Boolean = false,
        baseUrl: String = ApiConfig.webUrl,
    ): List<File>? {
        val files = ArrayList<File>(variant.size)
        for (asset in variant) {
            // Stops at the first failed asset, so later assets of this variant are not fetched.
            val file = ensureAvailable(cacheDir, asset.path, forceRefresh, baseUrl, asset.sha256)
                ?: return null
            files.add(file)
        }
        return files
    }

    /**
     * Ensures a model file is available locally, downloading from the server if needed.
     *
     * 1. Check cache directory for existing model
     * 2. If not cached, download from `{baseUrl}/{filename}`
     * 3. Save to cache directory for future use
     * 4. Return cached file path
     *
     * @param cacheDir Cache directory for storing downloaded models.
     * @param filename Model filename (used to build the URL).
     * @param forceRefresh When `true`, drop any cached copy and download
     *   fresh. Default `false` preserves the cache-hit fast path.
     * @param baseUrl Origin the model is downloaded from; [ApiConfig.webUrl]
     *   by default.
     * @param sha256 When provided, the bytes are digest-checked on download
     *   and the cache is verified against it. When `null`, only the
     *   non-empty file check applies.
     * @return File path to the cached model, or null on failure.
     */
    suspend fun ensureAvailable(
        cacheDir: File,
        filename: String,
        forceRefresh: Boolean = false,
        baseUrl: String = ApiConfig.webUrl,
        sha256: String? = null,
    ): File? = lockFor(filename).withLock {
        // The per-filename lock is held for the whole check, download and retries, so a caller
        // that waited then finds the finished file as a cache hit instead of downloading again.
        withContext(Dispatchers.IO) {
            val cachedFile = File(cacheDir, filename)

            // Cache bypass: discard the existing file before the check below,
            // or `cachedFile.exists()` would short-circuit to it and the
            // server copy would never be re-downloaded.
            if (forceRefresh && cachedFile.exists()) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "$LOG_TAG Discarding cached $filename before re-download")
                }
                cachedFile.delete()
            }

            // Check cache first
            if (cachedFile.exists() && cachedFile.length() > 0) {
                // Hex comparison is case-sensitive and sha256Of yields lowercase, so a pinned
                // digest in uppercase never matches.
                val digestOk = sha256 == null || sha256Of(cachedFile) == sha256
                if (digestOk) {
                    if (SdkLogger.isEnabled) {
                        Log.d("DiditSDK", "$LOG_TAG Using cached model: ${cachedFile.absolutePath} (${cachedFile.length()} bytes)")
                    }
                    return@withContext cachedFile
                }
                // A tampered or corrupted model must not survive the cache:
                // drop it and fall through to a fresh download.
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "$LOG_TAG Cached $filename does not match its pinned sha256; re-downloading")
                }
                cachedFile.delete()
            }

            // Retry with exponential backoff. A digest mismatch is
            // deterministic — retrying cannot succeed, so it is never retried.
            var lastError: String? = null
            for (attempt in 0 until MAX_DOWNLOAD_ATTEMPTS) {
                try {
                    // A null result (HTTP error, empty body, truncation or a failed rename) counts
                    // as a failed attempt and is retried, as are exceptions such as network IO
                    // errors.
                    downloadModel(cachedFile, filename, baseUrl, sha256)?.let { return@withContext it }
                    lastError = "download produced no file"
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ModelDigestMismatchException) {
                    lastError = e.message
                    break
                } catch (e: Exception) {
                    lastError = e.message ?: e.javaClass.simpleName
                }
                // No delay follows the last attempt, so the total wait is at most 400 + 800 = 1200
                // ms.
                if (attempt < MAX_DOWNLOAD_ATTEMPTS - 1) {
                    delay(RETRY_BASE_DELAY_MS shl attempt) // 400ms, 800ms
                }
            }

            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "$LOG_TAG Failed to download $filename: $lastError")
            }
            null
        }
    }

    /** SHA-256 hex digest of [file], streamed. */
    internal fun sha256Of(file: File): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            // read returns -1 at end of stream; 0 only occurs for an empty buffer, so >= 0 loops
            // until EOF.
            while (input.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read)
        }
        return digest.hex()
    }

    /** Lowercase hex of the finished digest. */
    private fun MessageDigest.hex(): String = digest().joinToString("") { "%02x".format(it) }

    /**
     * Downloads a model from the server and saves to local cache.
     *
     * Streams to a temp file and renames it, so partial downloads are never used.
     *
     * @param targetFile Target file in cache directory.
     * @param filename Model filename (used to build URL).
     * @param sha256 Pinned digest; a mismatch fails the download before the
     *   rename, so mismatching bytes can never become a cache entry. `null`
     *   skips verification.
     * @return Target file on success, null on failure.
     */
    private fun downloadModel(
        targetFile: File,
        filename: String,
        baseUrl: String,
        sha256: String?,
    ): File? {
        // The asset path is both the URL suffix and the cache-relative path, so one with slashes
        // maps to nested directories, which is why the parent is created.
        val url = "$baseUrl/$filename"
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "$LOG_TAG Downloading model from: $url")
        }

        // Ensure parent directory exists
        targetFile.parentFile?.mkdirs()

        val request = Request.Builder()
            .url(url)
            .build()

        // use closes the response on every return and throw path below.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "$LOG_TAG Download failed: HTTP ${response.code}")
                }
                return null
            }

            val body = response.body
            if (body == null) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "$LOG_TAG Download failed: empty response body")
                }
                return null
            }

            // Stream to temp file first, then rename — prevents partial reads
            val tempFile = File.createTempFile(targetFile.name, ".tmp", targetFile.parentFile)
            try {
                val contentLength = body.contentLength()
                var totalBytesRead = 0L
                val digest = java.security.MessageDigest.getInstance("SHA-256")

                FileOutputStream(tempFile).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            // The digest is fed the same bytes as the file, so no second pass over
                            // the temp file is needed.
                            digest.update(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead

                            // contentLength is -1 when the server sends no Content-Length;
                            // progress logging and the truncation check are then skipped.
                            if (contentLength > 0) {
                                // For example, 600000 of 3000000 bytes gives 20. Only reads that
                                // land exactly on a multiple of 20 log, so a step can log several
                                // times or not at all.
                                val percent = ((totalBytesRead * 100) / contentLength).toInt()
                                if (percent % 20 == 0 && SdkLogger.isEnabled) {
                                    Log.d("DiditSDK", "$LOG_TAG Download progress: $percent%")
                                }
                            }
                        }
                    }
                }

                // A truncated download must not become a cache entry (the
                // cache only re-fetches empty files), so fail on a
                // Content-Length mismatch.
                if (contentLength > 0 && totalBytesRead != contentLength) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "$LOG_TAG Truncated download for $filename: $totalBytesRead of $contentLength bytes")
                    }
                    tempFile.delete()
                    return null
                }

                // When a digest is pinned, the downloaded bytes must match it.
                val actual = digest.hex()
                // Compared as lowercase hex, so the pinned value must be lowercase to match.
                if (sha256 != null && actual != sha256) {
                    tempFile.delete()
                    throw ModelDigestMismatchException(
                        "$filename sha256 $actual does not match the pinned $sha256"
                    )
                }

                // Atomic rename
                if (!tempFile.renameTo(targetFile)) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "$LOG_TAG Failed to rename temp file")
                    }
                    tempFile.delete()
                    return null
                }

                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "$LOG_TAG Model downloaded successfully: ${targetFile.length()} bytes")
                }
                return targetFile
            } catch (e: ModelDigestMismatchException) {
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "$LOG_TAG Download error: ${e.message}")
                }
                tempFile.delete()
                return null
            }
        }
    }

    /**
     * Deterministic integrity failure: never retried.
     */
    internal class ModelDigestMismatchException(message: String) : Exception(message)

    /**
     * Clears the cached models. Useful for debugging or storage cleanup.
     */
    fun clearCache(context: Context) {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        if (cacheDir.exists()) {
            // Also removes any .tmp file left behind by an interrupted download.
            cacheDir.deleteRecursively()
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "$LOG_TAG Cache cleared")
            }
        }
    }

    private const val LOG_TAG = "[ModelDownloader]"
}
