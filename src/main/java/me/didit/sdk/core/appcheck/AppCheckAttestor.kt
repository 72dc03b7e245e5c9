package me.didit.sdk.core.appcheck

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import me.didit.sdk.core.utils.SdkLogger

/**
 * Builds an upload's attestation fields.
 *
 * For each upload it fetches a single-use challenge and requests an integrity
 * token bound to the upload's digest. Failures other than cancellation are
 * reported in the fields' error instead of being thrown.
 */
internal class AppCheckAttestor(
    private val challenges: AppCheckChallengeSource,
    private val integrity: IntegrityTokenSource,
    private val appId: String,
    private val tokenTimeoutMs: Long = TOKEN_TIMEOUT_MS,
) {
    /**
     * Only cancellation escapes, and every other failure ends up in the returned fields' error.
     */
    suspend fun attest(upload: AppCheckUpload): AppCheckFields {
        val challenge = try {
            challenges.fetch(upload.sessionToken, upload.challengePurpose)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            ChallengeResult.Unavailable
        }
        val value = when (challenge) {
            is ChallengeResult.Challenge -> challenge.value
            // Reaching the limit is flagged without an error and skips the token request.
            ChallengeResult.LimitReached -> return AppCheckFields(
                challenge = null,
                appId = appId,
                token = null,
                error = null,
                omitted = true,
            )
            ChallengeResult.Unavailable -> return AppCheckFields(
                challenge = null,
                appId = appId,
                token = null,
                error = "challenge_unavailable",
            )
        }
        val digest = upload.digest(value)
        // withTimeoutOrNull turns the timeout into null instead of a CancellationException, which
        // the catch below would rethrow. The null then maps to provider_error:timeout.
        val outcome = try {
            // A provider that never answers must not stall the upload.
            withTimeoutOrNull(tokenTimeoutMs) { integrity.requestToken(digest) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // The code names the exception type, for example provider_error:IOException.
            IntegrityOutcome.Failure("provider_error:" + failure::class.java.simpleName)
        }
        val fields = when (outcome) {
            is IntegrityOutcome.Token -> AppCheckFields(
                challenge = value,
                appId = appId,
                token = outcome.value,
                error = null,
            )
            is IntegrityOutcome.Failure -> AppCheckFields(
                challenge = value,
                appId = appId,
                token = null,
                error = outcome.code,
            )
            null -> AppCheckFields(
                challenge = value,
                appId = appId,
                token = null,
                error = "provider_error:timeout",
            )
        }
        // Only failures are logged, so a reached challenge limit produces no log line.
        if (fields.error != null && SdkLogger.isEnabled) {
            Log.w("DiditSDK", "[AppCheck] No token for this upload: ${fields.error}")
        }
        return fields
    }

    companion object {
        /** Default time limit for an integrity token request. */
        const val TOKEN_TIMEOUT_MS: Long = 5_000
    }
}
