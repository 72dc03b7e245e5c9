package me.didit.sdk.features.questionnaire.components.inputs

/**
 * One entry of the phone-dialer country picker. [dropdownLabel] is the text
 * shown for the entry in the picker list.
 */
internal data class PhoneCountryOption(
    val code: String,
    val callingCode: String,
    val dropdownLabel: String
)
