/*
 * Renders one questionnaire question as an optional uppercase label, an input chosen by question
 * type, and an optional red error line. The current answer is read from the coordinator's answers
 * flow, and every edit is written back through coordinator.updateAnswer. Each type pairs with one
 * QuestionnaireAnswerValue variant. When the stored answer is missing or is another variant, the
 * as? cast gives null and the input falls back to an empty default. Phone and country inputs also
 * watch GeolocationManager.detectedCountry, and the country input hands that value to the
 * coordinator through applyDetectedCountry. shouldShowLabel decides which types get the label.
 */
package me.didit.sdk.features.questionnaire.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireAddressInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireConsent
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireCountrySelect
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireDatePicker
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireDropdown
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireFileUpload
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireHeading
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireMultipleChoice
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireNumberInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnairePhoneInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireSeparator
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireSingleChoice
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTextArea
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTextField
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTimePicker
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Holds no state of its own; it recomposes when the answers map emits. showLabel lets a caller
 * hide the label even for types that shouldShowLabel would label.
 */
@Composable
internal fun QuestionView(
    question: QuestionnaireQuestion,
    coordinator: QuestionnaireCoordinator,
    errorMessage: String? = null,
    showLabel: Boolean = true,
) {
    // Subscribing to the whole map means any updateAnswer call recomposes this view, including
    // calls made for other questions.
    val answers by coordinator.answers.collectAsState()
    // A missing key becomes Empty, which matches none of the typed casts below, so each input
    // starts from its default: an empty string, a null number, unchecked consent, an empty list or
    // AddressData.EMPTY.
    val value = answers[question.uuid] ?: QuestionnaireAnswerValue.Empty
    // Whether an answer is required comes from the coordinator rather than from the question
    // itself. It drives both the red asterisk and the consent input's required flag.
    val isRequired = coordinator.isQuestionRequired(question)
    // Null and "" both count as no error, so an empty message hides the error line and leaves the
    // inputs unhighlighted.
    val hasError = !errorMessage.isNullOrEmpty()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = if (question.type == QuestionType.PARAGRAPH) 2.dp else DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Question label (only for certain types)
        if (showLabel && shouldShowLabel(question.type)) {
            val labelText = buildAnnotatedString {
                // Uppercasing uses the device locale, so the result can differ by locale; in
                // Turkish, for example, "i" becomes "İ".
                append(question.title.uppercase(Locale.getDefault()))
                if (isRequired) {
                    // Uses the same red as the error text below.
                    withStyle(SpanStyle(color = Color(0xFFEF4444))) {
                        append(" *")
                    }
                }
            }
            Text(
                text = labelText,
                modifier = Modifier.padding(start = 8.dp),
                style = FlowType.small,
                color = ThemeManager.surface1,
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        }

        // Input component
        when (question.type) {
            // Both types store plain Text, so an email answer has the same shape as any short
            // text.
            QuestionType.SHORT_TEXT, QuestionType.EMAIL -> QuestionnaireTextField(
                question = question,
                text = (value as? QuestionnaireAnswerValue.Text)?.value ?: "",
                onTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                isError = hasError,
            )

            QuestionType.LONG_TEXT -> QuestionnaireTextArea(
                question = question,
                text = (value as? QuestionnaireAnswerValue.Text)?.value ?: "",
                onTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                isError = hasError,
            )

            // Shows the title as body text instead of an input, and writes no answer. Its label is
            // suppressed in shouldShowLabel, so the title appears once.
            QuestionType.PARAGRAPH -> Text(
                text = question.title,
                modifier = Modifier.fillMaxWidth(),
                style = FlowType.lede,
                color = ThemeManager.secondary,
            )

            // A null from the input stores Empty instead of a Number. The cleared field then reads
            // back as no answer, exactly like an untouched one.
            QuestionType.NUMBER -> QuestionnaireNumberInput(
                question = question,
                value = (value as? QuestionnaireAnswerValue.Number)?.value,
                onValueChange = {
                    if (it != null) coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Number(it))
                    else coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Empty)
                },
                isError = hasError,
            )

            // Both callbacks rebuild the whole answer from sv as captured in this composition.
            // Picking an option keeps the current extra text. Editing the extra text keeps the
            // chosen option, or "" if none is chosen yet. Emptied extra text is stored as null,
            // not "".
            QuestionType.SINGLE_CHOICE -> {
                val sv = value as? QuestionnaireAnswerValue.SingleChoice
                QuestionnaireSingleChoice(
                    question = question,
                    selectedValue = sv?.value ?: "",
                    additionalText = sv?.extraText ?: "",
                    onValueChange = { v -> coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.SingleChoice(v, sv?.extraText)) },
                    onAdditionalTextChange = { t -> coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.SingleChoice(sv?.value ?: "", t.ifEmpty { null })) },
                )
            }

            // Same rebuild rule as single choice. onValuesChange passes the full new selection
            // list, which replaces the old one rather than merging with it.
            QuestionType.MULTIPLE_CHOICE -> {
                val mv = value as? QuestionnaireAnswerValue.MultipleChoice
                QuestionnaireMultipleChoice(
                    question = question,
                    selectedValues = mv?.values ?: emptyList(),
                    additionalText = mv?.extraText ?: "",
                    onValuesChange = { v -> coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.MultipleChoice(v, mv?.extraText)) },
                    onAdditionalTextChange = { t -> coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.MultipleChoice(mv?.values ?: emptyList(), t.ifEmpty { null })) },
                )
            }

            // Stores the same SingleChoice variant as the single-choice input, with the same rules
            // for extra text.
            QuestionType.DROPDOWN -> {
                val sv = value as? QuestionnaireAnswerValue.SingleChoice
                QuestionnaireDropdown(
                    question = question,
                    selectedValue = sv?.value ?: "",
                    additionalText = sv?.extraText ?: "",
                    onValueChange = { v -> coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.SingleChoice(v, sv?.extraText)) },
                    onAdditionalTextChange = { t -> coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.SingleChoice(sv?.value ?: "", t.ifEmpty { null })) },
                )
            }

            QuestionType.CONSENT -> {
                // CONSENT is excluded from the label in shouldShowLabel, so isRequired reaches the
                // user only through the required flag passed here.
                QuestionnaireConsent(
                    question = question,
                    isChecked = (value as? QuestionnaireAnswerValue.BooleanValue)?.value ?: false,
                    required = isRequired,
                    onCheckedChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.BooleanValue(it)) },
                )
            }

            QuestionType.PHONE -> {
                // Until a Phone answer exists, the shown value is built from the detected country.
                // It follows later changes to that country without writing anything. Once the user
                // edits, the stored Phone value wins.
                val detectedCountry by GeolocationManager.detectedCountry.collectAsState()
                val phoneValue = (value as? QuestionnaireAnswerValue.Phone)?.value
                    ?: PhoneNumberData.initial(detectedCountry)
                QuestionnairePhoneInput(
                    question = question,
                    phone = phoneValue,
                    onPhoneChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Phone(it)) },
                )
            }

            // Dates are stored as plain Text; the string's format is set by the picker.
            QuestionType.DATE_PICKER -> QuestionnaireDatePicker(
                question = question,
                dateString = (value as? QuestionnaireAnswerValue.Text)?.value ?: "",
                onDateChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
            )

            // Times are also stored as Text, so date, time, short text and country answers share
            // one variant.
            QuestionType.TIME -> QuestionnaireTimePicker(
                question = question,
                timeString = (value as? QuestionnaireAnswerValue.Text)?.value ?: "",
                onTimeChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
            )

            QuestionType.COUNTRY -> {
                val detectedCountry by GeolocationManager.detectedCountry.collectAsState()

                // Auto-select detected country
                LaunchedEffect(question.uuid, detectedCountry) {
                    // Reruns whenever the question or the detected country changes. Whether an
                    // existing user choice is kept is decided inside applyDetectedCountry, not
                    // here.
                    coordinator.applyDetectedCountry(question.uuid, detectedCountry)
                }

                // The selected country is stored as a Text code, and "" means nothing is selected.
                QuestionnaireCountrySelect(
                    question = question,
                    selectedCountryCode = (value as? QuestionnaireAnswerValue.Text)?.value ?: "",
                    onCountryChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }

            QuestionType.ADDRESS -> {
                // With no Address answer, the input gets AddressData.EMPTY.
                val addrValue = (value as? QuestionnaireAnswerValue.Address)?.value ?: AddressData.EMPTY
                QuestionnaireAddressInput(
                    question = question,
                    address = addrValue,
                    onAddressChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Address(it)) },
                )
            }

            // Images and generic files share the Files variant. Each callback passes the complete
            // list, which replaces the stored one.
            QuestionType.IMAGE, QuestionType.FILE_UPLOAD -> QuestionnaireFileUpload(
                question = question,
                files = (value as? QuestionnaireAnswerValue.Files)?.value ?: emptyList(),
                onFilesChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Files(it)) },
            )

            // Separators and headings neither read nor write an answer, though an error line would
            // still show if a message were passed.
            QuestionType.SEPARATOR -> QuestionnaireSeparator()
            QuestionType.HEADING, QuestionType.SECTION_HEADER -> QuestionnaireHeading(question = question)
        }

        // Error message below the input
        if (hasError) {
            // hasError already guarantees a non-empty message here; the elvis only satisfies the
            // nullable type.
            Text(
                text = errorMessage ?: "",
                modifier = Modifier.padding(start = 8.dp, top = 4.dp),
                fontSize = 12.sp,
                color = Color(0xFFEF4444),
            )
        }
    }
}

/**
 * Returns false for display-only types and for types that draw their own text. Any type not
 * listed, including enum entries added later, falls to else and gets a label.
 */
private fun shouldShowLabel(type: QuestionType): Boolean = when (type) {
    QuestionType.SEPARATOR, QuestionType.CONSENT,
    QuestionType.HEADING, QuestionType.SECTION_HEADER,
    QuestionType.PARAGRAPH -> false
    else -> true
}
