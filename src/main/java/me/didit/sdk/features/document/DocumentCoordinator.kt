package me.didit.sdk.features.document

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.consent.BiometricConsent
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.idmethods.IdMethodsCoordinator
import me.didit.sdk.features.idmethods.IdMethodsModel
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * ViewModel for document scanning feature.
 *
 * Manages state and navigation for the document verification flow.
 * Handles both OCR (front) and OCR_BACK (back) steps.
 */
internal class DocumentCoordinator(
    idMethods: IdMethodsCoordinator? = null,
) : ViewModel() {

    // Current screen state
    private val _currentScreen = MutableStateFlow(
        if (BiometricConsent.isPending) DocumentScreen.CONSENT else DocumentScreen.SELECT
    )
    val currentScreen: StateFlow<DocumentScreen> = _currentScreen.asStateFlow()

    // Selected document type and country
    private val _selectedDocumentType = MutableStateFlow<DocumentType?>(null)
    val selectedDocumentType: StateFlow<DocumentType?> = _selectedDocumentType.asStateFlow()

    private val _selectedCountryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

    private val _requiresBackScan = MutableStateFlow(true)
    val requiresBackScan: StateFlow<Boolean> = _requiresBackScan.asStateFlow()

    // Images selected for each side
    private val _frontImage = MutableStateFlow<ByteArray?>(null)
    val frontImage: StateFlow<ByteArray?> = _frontImage.asStateFlow()

    private val _backImage = MutableStateFlow<ByteArray?>(null)
    val backImage: StateFlow<ByteArray?> = _backImage.asStateFlow()

    private val _frontCameraImage = MutableStateFlow<ByteArray?>(null)
    val frontCameraImage: StateFlow<ByteArray?> = _frontCameraImage.asStateFlow()

    private val _capturedDocument = MutableStateFlow<CapturedDocument?>(null)
    val capturedDocument: StateFlow<CapturedDocument?> = _capturedDocument.asStateFlow()

    // Session tracking (which step the API is on)
    private var apiStep: SessionCurrentStep = SessionCurrentStep.OCR

    // One-shot request to show the country sheet.
    private val _countrySheetRequested = MutableStateFlow(false)
    val countrySheetRequested: StateFlow<Boolean> = _countrySheetRequested.asStateFlow()

    // Whether GetReady has been shown in this flow (shows once per flow)
    private var getReadyShown = false

    // Whether we're resuming at the back side (OCR_BACK)
    private var isResuming = false

    // Whether document selection was skipped (single doc type + country)
    private var selectionSkipped = false

    // Stored step data for consent, auto-skip and capture-method checks
    private var sessionStepData: SessionStepData? = null

    // Callbacks for completion. onResponse gives the full NextStepResponse;
    // onComplete gives only the next step enum and is used as the fallback.
    private var onComplete: ((SessionCurrentStep) -> Unit)? = null
    private var onResponse: ((NextStepResponse) -> Unit)? = null

    /** Created lazily so the SDK context is read at first use, not at class init. */
    val uploadManager: DocumentUploadManager by lazy {
        // Throws if DiditSdk has no application context. First access happens in start,
        // retryCapture, chooseAnotherDocument, uploadInstead or reset.
        val ctx = me.didit.sdk.DiditSdk.applicationContext
            ?: throw IllegalStateException("DiditSdk must be initialized before using DocumentCoordinator")
        DocumentUploadManager(ctx)
    }

    /** ID-methods coordinator; created on the ViewModel scope when none is passed in. */
    val idMethods: IdMethodsCoordinator = idMethods ?: IdMethodsCoordinator(viewModelScope)

    /**
     * Start the document flow. Uses the given step data, or the SDK's current one,
     * for consent, auto-skip and capture-method checks.
     *
     * @param fromApiStep Which API step triggered this flow (OCR or OCR_BACK)
     * @param stepData Step data from the verification session
     */
    fun start(fromApiStep: SessionCurrentStep, stepData: SessionStepData? = null) {
        apiStep = fromApiStep
        // consentGiven calls start without stepData, so after consent the SDK's current step data
        // is read again. If that data still reports consent pending, the flow lands on CONSENT
        // again.
        sessionStepData = stepData ?: DiditSdk.sessionStepData

        // Pre-flight consent gate: intercept before any capture screen opens.
        if (sessionStepData?.biometricConsent?.isPending == true) {
            _currentScreen.value = DocumentScreen.CONSENT
            return
        }

        // A missing list means camera only. A null list therefore never offers the upload screens.
        val capturePaths = sessionStepData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        when (fromApiStep) {
            SessionCurrentStep.OCR -> {
                isResuming = false
                // Pre-fill document type and country from session data
                populateFromSessionState()
                // Go straight to the back side when a data review is pending.
                uploadManager.resumeDataReviewIfPending()
                if (uploadManager.uploadStatus.value is UploadStatusState.DataReview) {
                    _currentScreen.value = if (capturePaths.contains(ImageCaptureMethod.UPLOAD)) {
                        DocumentScreen.UPLOAD_BACK
                    } else {
                        DocumentScreen.BACK_SCAN
                    }
                    return
                }
                // Check for auto-skip: single doc type + single country
                val autoSkipConfig = checkAutoSkipConditions()
                if (autoSkipConfig != null) {
                    // Later read by canGoBack and canChooseAnother to hide back and re-choose
                    // links that would lead to a selection screen never shown.
                    selectionSkipped = true
                    _selectedDocumentType.value = autoSkipConfig.first
                    _selectedCountryCode.value = autoSkipConfig.second
                    // Only this path and updateSelection pass the country to the SDK. Values
                    // prefilled by populateFromSessionState are not forwarded.
                    DiditSdk.selectedDocumentCountry = autoSkipConfig.second
                    _requiresBackScan.value = autoSkipConfig.first.requiresBackScan
                    if (SdkLogger.isEnabled) {
                        Log.i(
                            "DiditSDK",
                            "[DocumentCoordinator] Auto-skipping document selection: " +
                                "single country (${autoSkipConfig.second}) and single document " +
                                "(${autoSkipConfig.first.code})"
                        )
                    }
                    // Skip selection — go to capture method
                    navigate(if (capturePaths.contains(ImageCaptureMethod.UPLOAD)) {
                        DocumentScreen.UPLOAD_FRONT
                    } else {
                        DocumentScreen.FRONT_SCAN // Get Ready intercepts first
                    })
                } else {
                    selectionSkipped = false
                    _currentScreen.value = DocumentScreen.SELECT
                }
            }
            SessionCurrentStep.OCR_BACK -> {
                // Back-only scan — skip selection and go straight to the back side
                isResuming = true
                uploadManager.resumeDataReviewIfPending()
                populateFromSessionState()
                _currentScreen.value = if (capturePaths.contains(ImageCaptureMethod.UPLOAD)) {
                    DocumentScreen.UPLOAD_BACK
                } else {
                    DocumentScreen.BACK_SCAN
                }
            }
            else -> {
                // Shouldn't happen - start on selection screen
                _currentScreen.value = DocumentScreen.SELECT
            }
        }
    }

    /** Called when the biometric consent screen is completed — starts the normal document flow. */
    fun consentGiven() { start(apiStep) }

    /**
     * Check if auto-skip conditions are met:
     * a sole country resolved from the allowed countries and ID methods,
     * with exactly one document type enabled for it.
     */
    private fun checkAutoSkipConditions(): Pair<DocumentType, String>? {
        val stepData = sessionStepData ?: return null
        val documentsAllowed = stepData.documentsAllowed ?: return null

        // Returns null unless exactly one country results. The flow also needs exactly one enabled
        // document for that country, or selection is shown.
        val countryCode = IdMethodsModel.soleDocumentOnlyCountry(
            documentsAllowed.allowedCountryCodes(), stepData.idVerificationMethods,
        ) ?: return null
        val enabledDocs = documentsAllowed.enabledDocuments(countryCode)
        if (enabledDocs.size != 1) return null

        return enabledDocs.first() to countryCode
    }

    /**
     * Pre-fill document type and country from session step data.
     */
    private fun populateFromSessionState() {
        val stepData = sessionStepData ?: return

        // Pre-fill document type
        stepData.documentType?.let { docType ->
            _selectedDocumentType.value = docType
            // requiresBackScan keeps its previous value, initially true, when no document type is
            // prefilled.
            _requiresBackScan.value = docType.requiresBackScan
        }

        // Pre-fill country
        val country = stepData.countryExpected ?: stepData.country
        country?.let { _selectedCountryCode.value = it }
    }

    /**
     * Navigate to a specific screen. Intercepts FrontScanScreen with GetReady on first entry.
     */
    fun navigate(to: DocumentScreen) {
        // GET_READY replaces FRONT_SCAN until getReadyDone sets getReadyShown. Every route into
        // the front scan goes through here, including the auto-skip path.
        val target = if (to == DocumentScreen.FRONT_SCAN && !getReadyShown) {
            DocumentScreen.GET_READY
        } else {
            to
        }

        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[DocumentCoordinator] Navigating to: $target")
        }
        _currentScreen.value = target
    }

    /**
     * Called when user taps "Start" on get ready screen.
     * Transitions to GetReady-shown state so FrontScanScreen renders normally.
     */
    fun getReadyDone() {
        // Set before navigating so the intercept above lets FRONT_SCAN through.
        getReadyShown = true
        navigate(DocumentScreen.FRONT_SCAN)
    }

    /**
     * Update the selection without navigation (for real-time tracking).
     */
    fun updateSelection(type: DocumentType, countryCode: String?) {
        _selectedDocumentType.value = type
        _selectedCountryCode.value = countryCode
        DiditSdk.selectedDocumentCountry = countryCode
        _requiresBackScan.value = type.requiresBackScan
    }

    /**
     * Called when user confirms a document selection.
     */
    fun didSelectDocument(type: DocumentType, countryCode: String?) {
        updateSelection(type, countryCode)

        if (SdkLogger.isEnabled) {
            Log.i(
                "DiditSDK",
                "[DocumentCoordinator] Document selected: ${type.code}, " +
                    "country: $countryCode, requiresBackScan: ${type.requiresBackScan}"
            )
        }

        // Proceed to capture method or front scan (GetReady will intercept)
        val capturePaths = sessionStepData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
        navigate(if (capturePaths.contains(ImageCaptureMethod.UPLOAD)) {
            DocumentScreen.UPLOAD_FRONT
        } else {
            DocumentScreen.FRONT_SCAN
        })
    }

    /**
     * Called when front scan is completed.
     */
    fun didCaptureFront() {
        // Clears the reviewed front frame so the back quality check cannot show it. This always
        // moves on to BACK_SCAN, whatever requiresBackScan holds.
        _capturedDocument.value = null
        navigate(DocumentScreen.BACK_SCAN)
    }

    /** Hold a captured document frame on the Quality Check screen for review. */
    fun didCaptureForReview(captured: CapturedDocument) {
        _capturedDocument.value = captured
        // Mark document capture for the front side
        if (_currentScreen.value == DocumentScreen.FRONT_SCAN) {
            FeatureTrackingState.documentCaptured(
                _selectedDocumentType.value, captured.displayImage ?: captured.image,
            )
        }
        // Move on to the quality check for the side just captured
        when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN -> navigate(DocumentScreen.FRONT_QUALITY_CHECK)
            DocumentScreen.BACK_SCAN -> navigate(DocumentScreen.BACK_QUALITY_CHECK)
            else -> {}
        }
    }

    /** Discard the held frame and return to the capture screen for a new capture. */
    fun retryCapture() {
        _capturedDocument.value = null
        uploadManager.reset()
        // The held frame and upload state are cleared even when not on a quality-check screen. In
        // that case no event is sent and the screen stays.
        val (screen, step) = when (_currentScreen.value) {
            DocumentScreen.FRONT_QUALITY_CHECK -> DocumentScreen.FRONT_SCAN to SessionEventStep.DOCUMENT_CAPTURE_FRONT
            DocumentScreen.BACK_QUALITY_CHECK -> DocumentScreen.BACK_SCAN to SessionEventStep.DOCUMENT_CAPTURE_BACK
            else -> return
        }
        // Recorded as a back-button click from the quality check to the capture step being
        // retried.
        EventService.sendEvent(
            SessionEventType.BUTTON_CLICKED,
            SessionEventComponent.BACK_BUTTON,
            SessionEventStep.DOCUMENT_QUALITY_CHECK,
            mapOf(
                "from_step" to SessionEventStep.DOCUMENT_QUALITY_CHECK.value,
                "to_step" to step.value,
            ),
        )
        navigate(screen)
    }

    /**
     * Store a selected image for a specific side (e.g., from photo picker).
     */
    fun didSelectImage(imageData: ByteArray, side: DocumentSide) {
        when (side) {
            DocumentSide.FRONT -> {
                _frontImage.value = imageData
                // Mark tracking state for document photo selection
                FeatureTrackingState.documentCaptured(_selectedDocumentType.value, decodeThumbnail(imageData))
            }
            DocumentSide.BACK -> {
                _backImage.value = imageData
            }
        }
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[DocumentCoordinator] Image selected for $side side, size: ${imageData.size} bytes")
        }
    }

    /** Store the auto-captured front image for camera flow. */
    fun setFrontCameraImage(imageData: ByteArray) {
        _frontCameraImage.value = imageData
    }

    /**
     * Whether the user can go back from the current screen.
     * False when the back button should be hidden (consent, selection, or nothing earlier to return to).
     */
    val canGoBack: Boolean
        get() {
            val capturePaths = sessionStepData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
            // No else branch: a new DocumentScreen value fails to compile here until handled, and
            // goBack needs the matching case.
            return when (_currentScreen.value) {
                // Consent and the first screen of the flow
                DocumentScreen.CONSENT,
                DocumentScreen.SELECT -> false
                // When selection was skipped and upload isn't offered there is nothing to go back to.
                DocumentScreen.GET_READY ->
                    !(selectionSkipped && !capturePaths.contains(ImageCaptureMethod.UPLOAD))
                DocumentScreen.FRONT_SCAN -> true
                // Mirrors goBack: with upload allowed it goes to UPLOAD_BACK; on a fresh flow it
                // goes to FRONT_SCAN; when resuming at OCR_BACK it does nothing.
                DocumentScreen.BACK_SCAN ->
                    capturePaths.contains(ImageCaptureMethod.UPLOAD) || !isResuming
                DocumentScreen.UPLOAD_FRONT -> true
                // When upload is allowed, the back button leads to UPLOAD_FRONT even while
                // resuming at OCR_BACK.
                DocumentScreen.UPLOAD_BACK ->
                    capturePaths.contains(ImageCaptureMethod.UPLOAD) || !isResuming
                DocumentScreen.FRONT_QUALITY_CHECK,
                DocumentScreen.BACK_QUALITY_CHECK -> true
            }
        }

    /**
     * Go back to the previous screen.
     */
    fun goBack() {
        val capturePaths = sessionStepData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
        when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN -> {
                if (capturePaths.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_FRONT)
                } else {
                    navigate(DocumentScreen.SELECT)
                }
            }
            DocumentScreen.BACK_SCAN -> {
                if (capturePaths.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_BACK)
                } else if (!isResuming) {
                    navigate(DocumentScreen.FRONT_SCAN)
                }
                // When resuming (OCR_BACK) there is no previous step
            }
            DocumentScreen.FRONT_QUALITY_CHECK,
            DocumentScreen.BACK_QUALITY_CHECK -> retryCapture()
            DocumentScreen.SELECT, DocumentScreen.CONSENT -> {
                // Can't go back from consent or first screen
            }
            DocumentScreen.GET_READY -> {
                // Offer the upload route when allowed, otherwise return to selection.
                _currentScreen.value = if (capturePaths.contains(ImageCaptureMethod.UPLOAD)) {
                    DocumentScreen.UPLOAD_FRONT
                } else {
                    DocumentScreen.SELECT
                }
            }
            DocumentScreen.UPLOAD_FRONT -> navigate(DocumentScreen.SELECT)
            DocumentScreen.UPLOAD_BACK -> {
                if (capturePaths.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_FRONT)
                } else if (!isResuming) {
                    navigate(DocumentScreen.FRONT_SCAN)
                }
            }
        }
    }

    /**
     * Whether front-camera capture screens show the "Choose another document" link.
     * Hidden when resuming (OCR_BACK) and when document selection was skipped, since
     * re-choosing is impossible there.
     */
    val canChooseAnother: Boolean
        get() = !isResuming && !selectionSkipped && when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN,
            DocumentScreen.FRONT_QUALITY_CHECK,
            DocumentScreen.UPLOAD_FRONT -> true
            else -> false
        }

    /** Whether the country can be changed from the current screen. */
    val canChangeCountry: Boolean
        get() = canChooseAnother && DocumentCountrySelection.canChange(sessionStepData)

    /**
     * Return to the document-selection screen from a capture screen. Clears any partially
     * captured image so a fresh document can be picked.
     */
    fun chooseAnotherDocument() {
        _capturedDocument.value = null
        uploadManager.reset()
        navigate(DocumentScreen.SELECT)
    }

    /** Request the country sheet and return to document selection. */
    fun changeCountry() {
        // Set before navigating so the selection screen finds the request on arrival. It stays
        // true until countrySheetShown clears it.
        _countrySheetRequested.value = true
        chooseAnotherDocument()
    }

    /** Clear the one-shot country-sheet request after it has been shown. */
    fun countrySheetShown() {
        _countrySheetRequested.value = false
    }

    /** Switch from an upload screen to the camera capture screen for the same side. */
    fun scanInstead() {
        when (_currentScreen.value) {
            DocumentScreen.UPLOAD_FRONT -> navigate(DocumentScreen.FRONT_SCAN)
            DocumentScreen.UPLOAD_BACK -> navigate(DocumentScreen.BACK_SCAN)
            else -> Unit
        }
    }

    /**
     * Open the upload route for the current document side, when upload is allowed.
     */
    fun uploadInstead() {
        // A missing list returns here. That matches the camera-only default used elsewhere, which
        // never contains UPLOAD.
        val allowed = sessionStepData?.imageCaptureMethodsAllowed ?: return
        if (!allowed.contains(ImageCaptureMethod.UPLOAD)) return

        val target = when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN, DocumentScreen.FRONT_QUALITY_CHECK -> DocumentScreen.UPLOAD_FRONT
            DocumentScreen.BACK_SCAN, DocumentScreen.BACK_QUALITY_CHECK -> DocumentScreen.UPLOAD_BACK
            else -> return
        }
        // Drop any held frame and upload state before switching to upload.
        _capturedDocument.value = null
        uploadManager.reset()
        navigate(target)
    }

    /**
     * Set the completion callback.
     */
    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    /** Set a callback that receives the full NextStepResponse. */
    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    /**
     * Clear selected documents.
     */
    fun clearSelectedImages() {
        _frontImage.value = null
        _backImage.value = null
        _frontCameraImage.value = null
        _capturedDocument.value = null
    }

    /**
     * Called when the entire document capture flow is complete.
     */
    fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCoordinator] Document step complete, next step: $nextStep")
        }
        _capturedDocument.value = null
        onComplete?.invoke(nextStep)
    }

    /**
     * Completion receiving the full NextStepResponse. Prefers the response callback;
     * falls back to the enum callback.
     */
    fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCoordinator] Document step complete, next step: ${response.nextStepEnum}")
        }
        _capturedDocument.value = null
        // onResponse?.invoke returns Unit, which is never null, so the elvis branch runs only when
        // no response callback is set. The two callbacks never both fire for one completion.
        onResponse?.invoke(response) ?: onComplete?.invoke(response.nextStepEnum)
    }

    /** Decodes a downsampled bitmap (width halved while it stays at least 192 px) for tracking. */
    private fun decodeThumbnail(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass: fills outWidth without allocating pixels, so the sample size is known
        // before the real decode.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Halves the width while the result stays at least 192 px. For a 4000 px wide image: 2000,
        // 1000, 500, 250 pass, 125 does not, so the sample is 16 and the decode is 250 px wide. If
        // the bounds pass cannot read the bytes, outWidth stays negative, the sample stays 1 and
        // the second decode returns null.
        while (bounds.outWidth / (sample * 2) >= 192) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }

    /**
     * Reset the coordinator state.
     */
    fun reset() {
        // Returns to SELECT even if consent is pending. The next start call re-applies the consent
        // gate.
        _currentScreen.value = DocumentScreen.SELECT
        _selectedDocumentType.value = null
        _selectedCountryCode.value = null
        _requiresBackScan.value = true
        clearSelectedImages()
        apiStep = SessionCurrentStep.OCR
        isResuming = false
        getReadyShown = false
        sessionStepData = null
        // Touches the lazy upload manager, so reset throws when the SDK has no application
        // context.
        uploadManager.reset()
    }

    override fun onCleared() {
        super.onCleared()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[DocumentCoordinator] ViewModel cleared")
        }
    }

    /** Nothing to record after the back capture. */
    fun didCaptureBack() {}
}
