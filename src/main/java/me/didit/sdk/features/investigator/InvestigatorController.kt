/*
 * Drives an investigator form. load fetches a payload through InvestigatorApi and maps it to a
 * Ready, Unavailable or Failed state, while text and photos collect the user's answer. send checks
 * the form, shrinks the photos off the main thread, then either replies to a request or contests a
 * decision, and shows the payload that comes back. Every field is Compose state with a private
 * setter, so the UI changes it only through these methods. cancel ends the scope, and work
 * launched after that never runs.
 */
package me.didit.sdk.features.investigator

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.models.session.WhiteLabelConfig
import me.didit.sdk.ui.theme.ThemeManager

internal class InvestigatorController(
    val link: InvestigatorLink,
    private val baseUrl: String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    var state by mutableStateOf<InvestigatorState>(InvestigatorState.Loading)
        private set
    var text by mutableStateOf("")
        private set
    var photos by mutableStateOf<List<InvestigatorPhoto>>(emptyList())
        private set
    var photoError by mutableStateOf<PhotoError?>(null)
        private set
    var error by mutableStateOf<FormError?>(null)
        private set
    var isSending by mutableStateOf(false)
        private set

    private val payload: InvestigatorPayload?
        get() = (state as? InvestigatorState.Ready)?.payload

    fun load() {
        // A payload already on screen stays visible while it reloads, so only a load with no
        // payload shows Loading.
        if (payload == null) state = InvestigatorState.Loading
        scope.launch {
            state = try {
                show(InvestigatorApi.load(baseUrl, link))
            } catch (exception: InvestigatorApiException) {
                if (exception.failure == InvestigatorFailure.UNAVAILABLE) {
                    InvestigatorState.Unavailable
                } else {
                    InvestigatorState.Failed
                }
            }
        }
    }

    fun updateText(value: String, maxLength: Int) {
        // For example, with maxLength 3 and "ab😀" (length 4), take gives "ab" plus a high
        // surrogate, which is then dropped to leave "ab".
        var trimmed = value.take(maxLength)
        // Don't leave half of a surrogate pair at the cut.
        if (trimmed.length < value.length) {
            val last = trimmed.lastOrNull()
            if (last != null && Character.isHighSurrogate(last)) {
                trimmed = trimmed.dropLast(1)
            }
        }
        text = trimmed
        // Only the missing-input error clears on typing, so a send error stays until the next
        // send.
        if (error == FormError.MISSING) error = null
    }

    fun addPhotos(added: List<InvestigatorPhoto>, max: Int) {
        // The pair holds the accepted list and an optional photo error, and a null error clears
        // any earlier one.
        val result = acceptPhotos(photos, added, max)
        photoError = result.second
        updatePhotos(result.first)
    }

    fun removePhoto(photo: InvestigatorPhoto) {
        photoError = null
        updatePhotos(photos - photo)
    }

    fun send() {
        val current = payload ?: return
        if (isSending) return
        val message = text.trim()
        // A decision needs non-blank text, while a request needs text or at least one photo.
        if (message.isEmpty() && (current is InvestigatorDecision || photos.isEmpty())) {
            error = FormError.MISSING
            return
        }
        // Blocks a second send while this one runs, and finally resets it even after a failure.
        isSending = true
        error = null
        scope.launch {
            try {
                val encoded = withContext(Dispatchers.Default) {
                    photos.map { it.shrunk() }
                }
                // A contest sends only the first shrunk photo.
                state = show(when (current) {
                    is InvestigatorRequest -> InvestigatorApi.reply(baseUrl, link, message, encoded)
                    is InvestigatorDecision -> InvestigatorApi.contest(baseUrl, link, message, encoded.firstOrNull())
                })
                // The draft is cleared only after success, so a failed send keeps what the user
                // entered.
                text = ""
                photos = emptyList()
            } catch (exception: InvestigatorApiException) {
                // Any other failure, such as UNAVAILABLE, reloads, and load then sets the state.
                when (exception.failure) {
                    InvestigatorFailure.INVALID_PHOTO -> photoError = PhotoError.TYPE
                    InvestigatorFailure.INVALID_TEXT -> error = FormError.MISSING
                    InvestigatorFailure.FAILED -> error = FormError.SEND
                    else -> load()
                }
            } finally {
                isSending = false
            }
        }
    }

    fun cancel() {
        scope.cancel()
    }

    private fun updatePhotos(next: List<InvestigatorPhoto>) {
        photos = next
        // Photos satisfy the missing-input rule only for a request, so only then do they clear
        // that error.
        if (next.isNotEmpty() && error == FormError.MISSING && payload is InvestigatorRequest) {
            error = null
        }
    }

    private fun show(payload: InvestigatorPayload): InvestigatorState {
        // The theme is set before the state turns Ready, so the payload first renders with its own
        // customization.
        ThemeManager.applyWhiteLabel(WhiteLabelConfig.from(payload.customization))
        return InvestigatorState.Ready(payload)
    }
}
