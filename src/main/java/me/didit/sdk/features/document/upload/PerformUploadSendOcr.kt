/*
 * Holds every argument of an OCR send call from construction onward and passes them, in
 * declaration order, to the supplied suspend function when the instance is invoked with no
 * arguments. All fifteen values are private vals, so repeated invocations resend the same values,
 * including the same byte array references. The result is whatever pair the function returns.
 */
package me.didit.sdk.features.document.upload

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod
import okhttp3.Response

/** Binds the upload arguments to the OCR send step so it can be invoked later without arguments. */
internal class PerformUploadSendOcr(private val documentType: DocumentType, private val countryCode: String, private val captureMethod: ImageCaptureMethod, private val mimeType: String, private val hasDeviceNfcSupport: Boolean, private val password: String?, private val sandboxSample: String?, private val videoRecordingUnavailable: Boolean, private val filename: String, private val data: ByteArray, private val frontImageData: ByteArray?, private val videoSegments: List<ByteArray>, private val uploadManager: DocumentUploadManager, private val isBack: Boolean, private val sessionToken: String,
        private val sendOcr: suspend (DocumentType, String, ImageCaptureMethod, String, Boolean, String?, String?, Boolean, String, ByteArray, ByteArray?, List<ByteArray>, DocumentUploadManager, Boolean, String) -> Pair<Response, String>
) {
    /**
     * Because invoke is an operator, callers can run the stored send by writing instance().
     */
    @Suppress("LocalVariableName", "VariableNaming")
    suspend operator fun invoke(): Pair<Response, String> = sendOcr(documentType, countryCode, captureMethod, mimeType, hasDeviceNfcSupport, password, sandboxSample, videoRecordingUnavailable, filename, data, frontImageData, videoSegments, uploadManager, isBack, sessionToken)
}
