/*
 * Gets Play Integrity standard tokens bound to a request hash and reports each result as an
 * IntegrityOutcome. A token provider is prepared once and cached. warmUp can start that
 * preparation early in the background, and requestToken reuses the cached provider. A mutex guards
 * the cache, so concurrent callers wait for a single preparation. If a token request fails with
 * code -19, the cache is cleared and the request is retried once with a fresh provider.
 */
package me.didit.sdk.core.appcheck

import android.content.Context
import android.util.Log
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.didit.sdk.core.utils.SdkLogger

/**
 * [IntegrityTokenSource] backed by Play Integrity's standard API.
 */
internal class PlayIntegrityTokenSource(context: Context) : IntegrityTokenSource {

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed warm-up from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // [provider] is read and written under [lock].
    private val lock = Mutex()
    private var provider: StandardIntegrityTokenProvider? = null

    override fun warmUp() {
        // Errors are swallowed here; a failed warm-up leaves provider null, and the next token
        // request prepares it again.
        scope.launch { runCatching { ensureProvider() } }
    }

    override suspend fun requestToken(digest: String): IntegrityOutcome = try {
        IntegrityOutcome.Token(tokenFor(digest, canRetry = true))
    } catch (error: StandardIntegrityException) {
        IntegrityOutcome.Failure(errorCodeFor(error.errorCode))
    } catch (error: CancellationException) {
        throw error
    } catch (error: TaskCancelledException) {
        IntegrityOutcome.Failure("provider_error:cancelled")
    } catch (error: Throwable) {
        // Any other failure maps to unsupported.
        if (SdkLogger.isEnabled) {
            Log.w("DiditSDK", "[AppCheck] Play Integrity unavailable: ${error.javaClass.simpleName}")
        }
        IntegrityOutcome.Failure(UNSUPPORTED)
    }

    private suspend fun tokenFor(digest: String, canRetry: Boolean): String = try {
        val request = StandardIntegrityTokenRequest.builder().setRequestHash(digest).build()
        val provider = ensureProvider()
        val response = provider.request(request).await()
        response.token()
    } catch (error: StandardIntegrityException) {
        // The retry passes canRetry = false, so a second -19 is rethrown and requestToken maps it
        // to provider_error:-19.
        if (canRetry && error.errorCode == -19) {
            // Drop the cached provider and retry once.
            lock.withLock { provider = null }
            tokenFor(digest, canRetry = false)
        } else {
            throw error
        }
    }

    private suspend fun ensureProvider(): StandardIntegrityTokenProvider = lock.withLock {
        // The lock stays held across the awaited preparation, so only one preparation runs at a
        // time.
        provider?.let { return@withLock it }
        val manager = IntegrityManagerFactory.createStandard(appContext)
        val prepared = manager.prepareIntegrityToken(
            PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                .build(),
        ).await()
        provider = prepared
        prepared
    }

    /**
     * errorCodeFor maps -1, -2, -6, -9, -14 and -15 to play_services_unavailable; any other code,
     * for example -19, becomes provider_error:-19.
     */
    internal companion object {
        const val CLOUD_PROJECT_NUMBER = 375372617656L

        const val UNSUPPORTED = "unsupported"

        /**
         * Maps a Play Integrity error code to a failure reason.
         */
        fun errorCodeFor(code: Int): String = when (code) {
            -1,
            -2,
            -6,
            -9,
            -14,
            -15 -> "play_services_unavailable"
            else -> "provider_error:$code"
        }
    }
}
