package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

/** Shared texts of the questionnaire inputs, resolved for the current locale. */
internal object DiditTranslations {
    /** Placeholder of the extra text field of a choice that asks for details. */
    val pleaseSpecify: String
        @Composable get() = stringResource(R.string.didit_questionnaire_placeholder_details)
}
