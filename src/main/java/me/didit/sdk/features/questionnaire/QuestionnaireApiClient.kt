/*
 * Builds one multipart form per submit, in this order: questionnaire_id, then a file part for each
 * uploaded file as answers are walked, then the answers JSON, then the device fingerprint parts.
 * SessionJsonClient.call wraps the work and yields the Result. SessionJsonClient.execute sends the
 * request, and its handler parses the body into a NextStepResponse. The request carries the
 * session token header plus the verification headers added by DeviceFingerprintTransport.
 */
package me.didit.sdk.features.questionnaire

import android.content.Context
import com.google.gson.Gson
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.SessionJsonClient
import me.didit.sdk.core.network.addVerificationHeaders
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends questionnaire answers to `POST /v2/questionnaire/submit/` as multipart form data:
 * `questionnaire_id`, `answers` (a JSON array with one entry per answered question) and one file
 * part per uploaded file, named by the file id (a locked PDF adds `password_<file id>`).
 */
internal object QuestionnaireApiClient {

    /**
     * One Gson instance both serializes the answers list and parses the response object.
     */
    private val gson = Gson()

    /**
     * Submits the non-empty [answers] of the questions in [questionsMap] (answers of other
     * questions are left out). The success body is the next step.
     */
    suspend fun submitQuestionnaire(
        sessionToken: String,
        questionnaireId: String,
        answers: Map<String, QuestionnaireAnswerValue>,
        questionsMap: Map<String, QuestionnaireQuestion>,
        context: Context,
    ): Result<NextStepResponse> = SessionJsonClient.call("QuestionnaireApiClient") {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("questionnaire_id", questionnaireId)
        // Each entry is a map, so Gson writes it as a JSON object with uuid, node_id,
        // element_type, value and, when present, additional_text.
        val entries = mutableListOf<Map<String, Any?>>()
        for ((uuid, answer) in answers) {
            // An answer whose uuid has no question in questionsMap is skipped, and so is an empty
            // answer.
            val question = questionsMap[uuid] ?: continue
            if (answer.isEmpty) continue
            val entry = mutableMapOf<String, Any?>(
                "uuid" to uuid,
                "node_id" to question.nodeId,
                "element_type" to question.type.value,
            )
            // For Files, the mapping adds each file as a form part as a side effect and keeps only
            // its id as the value. For example, files with ids a and b give value ["a","b"] plus
            // parts named a and b.
            entry["value"] = when (answer) {
                is QuestionnaireAnswerValue.MultipleChoice -> answer.values
                is QuestionnaireAnswerValue.Number -> answer.value
                is QuestionnaireAnswerValue.BooleanValue -> answer.value
                is QuestionnaireAnswerValue.Address -> with(answer.value) {
                    mapOf(
                        "street" to street, "street_extra_info" to streetExtraInfo, "city" to city,
                        "state" to state, "postal_code" to postalCode, "country" to country,
                    )
                }
                is QuestionnaireAnswerValue.Files -> answer.value.map { file ->
                    form.addFormDataPart(file.id, file.fileName, file.data.toRequestBody(file.mimeType.toMediaTypeOrNull()))
                    // The password part is added only for files with a non-null password.
                    file.password?.let { form.addFormDataPart("password_${file.id}", it) }
                    file.id
                }
                else -> answer.stringValue
            }
            // Only SingleChoice and MultipleChoice carry extra text; a null extraText leaves
            // additional_text out of the entry.
            when (answer) {
                is QuestionnaireAnswerValue.SingleChoice -> answer.extraText
                is QuestionnaireAnswerValue.MultipleChoice -> answer.extraText
                else -> null
            }?.let { entry["additional_text"] = it }
            entries += entry
        }
        // Added after the loop, so this part follows the questionnaire_id and file parts.
        form.addFormDataPart("answers", gson.toJson(entries))
        // Fingerprint parts go into the same builder before build(), so they are part of the
        // posted body.
        DeviceFingerprintTransport.addMultipartPayload(form, context)
        val builder = Request.Builder()
            .url(ApiConfig.url(ApiConfig.Endpoints.QUESTIONNAIRE_SUBMIT))
            .post(SessionJsonClient.oneShot(form.build()))
            .addHeader("Session-Token", sessionToken)
        val request = DeviceFingerprintTransport.addVerificationHeaders(builder, context).build()
        // The handler reads the response as a JSON object and maps it to NextStepResponse.
        SessionJsonClient.execute(request) { response ->
            gson.fromJson(SessionJsonClient.readObject(response), NextStepResponse::class.java)
        }
    }
}
