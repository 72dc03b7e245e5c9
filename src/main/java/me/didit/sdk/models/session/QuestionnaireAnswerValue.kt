package me.didit.sdk.models.session

/**
 * An answer to a questionnaire question. Date, time, country and text answers are [Text].
 */
sealed class QuestionnaireAnswerValue {
    object Empty : QuestionnaireAnswerValue()
    data class Text(val value: String) : QuestionnaireAnswerValue()
    data class Number(val value: Double) : QuestionnaireAnswerValue()
    data class SingleChoice(val value: String, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class MultipleChoice(val values: List<String>, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class BooleanValue(val value: Boolean) : QuestionnaireAnswerValue()
    data class Phone(val value: PhoneNumberData) : QuestionnaireAnswerValue()
    data class Address(val value: AddressData) : QuestionnaireAnswerValue()
    data class Files(val value: List<QuestionnaireFileInfo>) : QuestionnaireAnswerValue()

    /** True when nothing is answered: blank text, no selection, unchecked consent, no files. */
    val isEmpty: Boolean
        get() = when (this) {
            Empty -> true
            is Text -> value.isBlank()
            is Number -> false
            is SingleChoice -> value.isBlank()
            is MultipleChoice -> values.isEmpty()
            is BooleanValue -> !value
            is Phone -> value.number.isBlank()
            is Address -> value == AddressData.EMPTY
            is Files -> value.isEmpty()
        }

    /**
     * The answer as one string for rule comparison: whole numbers without ".0", a phone as
     * "+<calling code><number>"; null for empty, multiple-choice, address and file answers.
     */
    val stringValue: String?
        get() = when (this) {
            is Text -> value
            is Number -> formatNumber(value)
            is SingleChoice -> value
            is BooleanValue -> value.toString()
            is Phone -> "+${value.callingCode}${value.number}"
            else -> null
        }

    /** The selected values of a multiple-choice answer; empty for every other answer. */
    val arrayValue: List<String>
        get() = (this as? MultipleChoice)?.values ?: emptyList()
}

/** 3.0 gives "3", 2.5 gives "2.5". */
internal fun formatNumber(d: Double): String =
    if (d % 1.0 == 0.0 && d in -9.0e15..9.0e15) d.toLong().toString() else d.toString()
