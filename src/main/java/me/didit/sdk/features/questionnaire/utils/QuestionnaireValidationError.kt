package me.didit.sdk.features.questionnaire.utils

import android.content.Context
import me.didit.sdk.R

/**
 * A problem with one answer; [fieldName] is the question's title.
 */
sealed class QuestionnaireValidationError {
    abstract val fieldName: String

    /** A required question has no answer. */
    data class Required(override val fieldName: String) : QuestionnaireValidationError()

    /** A selected choice asks for extra text and none was given. */
    data class MissingAdditionalText(override val fieldName: String) : QuestionnaireValidationError()

    /** An email answer is not a valid address. */
    data class InvalidFormat(override val fieldName: String) : QuestionnaireValidationError()

    /** The message shown under the field. */
    fun getMessage(context: Context): String = context.getString(
        when (this) {
            is Required -> R.string.didit_questionnaire_error_required
            is MissingAdditionalText -> R.string.didit_questionnaire_error_additional_text
            is InvalidFormat -> R.string.didit_questionnaire_error_invalid_email
        }
    )
}
