package me.didit.sdk.features.poa

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.VfFile

/**
 * Shared state for the POA step: holds `StateFlow`s for the selected
 * country, the selected document type and the chosen file, plus the
 * upload manager.
 *
 * Also exposes:
 *  - `selectCountry(code:)` → resolves the auto-selected document type
 *    via [PoaRules.documentSelection]
 *  - `selectDocument(type:)` — guards against country-disabled documents.
 */
class PoaCoordinator : ViewModel() {

    private var onComplete: ((SessionCurrentStep) -> Unit)? = null
    private var onResponse: ((NextStepResponse) -> Unit)? = null
    private var sessionStepData: SessionStepData? = null

    private val _selectedCountryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

    private val _selectedDocumentType = MutableStateFlow<POADocumentType?>(null)
    val selectedDocumentType: StateFlow<POADocumentType?> = _selectedDocumentType.asStateFlow()

    private val _chosenFile = MutableStateFlow<VfFile?>(null)
    val chosenFile: StateFlow<VfFile?> = _chosenFile.asStateFlow()

    /**
     * Built on first access, which throws IllegalStateException if DiditSdk has no application
     * context. choose(), clearFile(), send(), resend() and reset() all reach it.
     */
    val uploadManager: PoaUploadManager by lazy {
        val appContext = DiditSdk.applicationContext ?: error(
            "DiditSdk must be initialized before using PoaCoordinator"
        )
        PoaUploadManager(appContext)
    }

    /**
     * Pre-load session data. Uses the passed `SessionStepData` when
     * available, otherwise the one held by [DiditSdk].
     *
     * In single-country mode (`POADocumentsAllowed.singleCountryCode`)
     * the country is preselected, which also resolves the document type.
     */
    internal fun start(stepData: SessionStepData? = null) {
        // Data passed in wins over the SDK-held copy. If both are null, allowed documents are null
        // from here until start() runs again.
        sessionStepData = stepData ?: DiditSdk.sessionStepData
        // If the session is in single-country mode, preselect the country.
        sessionStepData?.poaDocumentsAllowed?.singleCountryCode?.let { code ->
            selectCountry(code)
        }
    }

    fun selectCountry(countryCode: String) {
        // Picking the same country again is a no-op, so the current document choice is kept rather
        // than resolved again.
        if (_selectedCountryCode.value == countryCode) return
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[PoaCoordinator] Country: $countryCode")
        }
        val allowed = sessionStepData?.poaDocumentsAllowed
        // This is true for the first country picked in any session, not only in single-country
        // mode. It must be read before the country is assigned below.
        val isFirstSelection = _selectedCountryCode.value == null
        _selectedDocumentType.value = PoaRules.documentSelection(
            allowed = allowed,
            countryCode = countryCode,
            selected = _selectedDocumentType.value,
            initial = isFirstSelection,
        )
        // The document type is set first, so a collector of the country sees the document type
        // that matches it.
        _selectedCountryCode.value = countryCode
    }

    /** Selects a document type, ignoring types disabled for the selected country. */
    fun selectDocument(type: POADocumentType) {
        // Without a country or session data the call is ignored. After reset() this holds until
        // start() runs again.
        val countryCode = _selectedCountryCode.value ?: return
        val allowed = sessionStepData?.poaDocumentsAllowed ?: return
        if (!allowed.isDocumentEnabled(type, countryCode)) return
        _selectedDocumentType.value = type
    }

    /**
     * Stores the picked file once a document type is selected. The upload
     * manager is reset first so any stale status from a previous attempt
     * is wiped.
     */
    fun choose(file: VfFile) {
        // A file is accepted only after a document type has been chosen.
        _selectedDocumentType.value ?: return
        uploadManager.reset()
        _chosenFile.value = file
    }

    /** Drop the previously chosen file. */
    fun clearFile() {
        uploadManager.reset()
        _chosenFile.value = null
    }

    /** Uploads the chosen file; does nothing without a file or document type. */
    suspend fun send() {
        val file = _chosenFile.value ?: return
        val docType = _selectedDocumentType.value ?: return
        // The country may still be null here; it is passed through as is.
        uploadManager.selectedCountryCode = _selectedCountryCode.value
        uploadManager.selectedDocumentType = docType
        uploadManager.uploadDocument(data = file.data, mimeType = file.mimeType, password = file.password)
    }

    suspend fun resend() {
        uploadManager.resend()
    }

    /** Bind a Compose root to receive POA completion callbacks. */
    @Suppress("unused")
    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    /** Bind a Compose root to receive `NextStepResponse` (post-upload). */
    @Suppress("unused")
    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    /** Called by the Compose UI after a successful upload. */
    fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[PoaCoordinator] POA step complete, next step: $nextStep")
        }
        // If no callback is bound, completion is only logged.
        onComplete?.invoke(nextStep)
    }

    /** Variant that forwards the full `NextStepResponse`. */
    fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[PoaCoordinator] POA step complete, next step: ${response.nextStepEnum}")
        }
        // Forward the full `NextStepResponse` when wired. Fall back to the
        // enum-based closure for callers that only bind `setOnComplete`.
        onResponse?.invoke(response) ?: onComplete?.invoke(response.nextStepEnum)
    }

    /** Clear all state. */
    fun reset() {
        _selectedCountryCode.value = null
        _selectedDocumentType.value = null
        _chosenFile.value = null
        // Clearing this means selectDocument() ignores every call until start() loads the data
        // again.
        sessionStepData = null
        uploadManager.reset()
    }

}
