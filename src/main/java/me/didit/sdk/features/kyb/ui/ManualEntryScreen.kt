/*
 * Renders a screen where the user types company details into a scrollable form, with header,
 * action buttons and footer fixed around it. The form starts from the saved draft in
 * coordinator.drafts.manualForm or, without one, from the coordinator's search name, registration
 * number and country, and each edit is written back to that draft. Submitting validates first:
 * failures fill fieldErrors and scroll toward the first failing field. Valid input is checked
 * against the search's selectable companies through KybManualEntryMatch, and while it holds a
 * candidate the buttons switch to adopting it via selectCompany or declining it and sending the
 * typed data via submitCompany.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybManualEntryMatch
import me.didit.sdk.features.kyb.KybScreen
import me.didit.sdk.features.kyb.components.CompanyCard
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.buildCompanyData
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Manual-entry screen of the business (KYB) flow.
 */
@Composable
internal fun ManualEntryScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // Scope of this composition, used to run scrolling and coordinator calls from click and
    // validation callbacks.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val providerUnavailable by coordinator.registryProviderUnavailable.collectAsState()
    val searchCountry by coordinator.searchCountry.collectAsState()
    // Read once on first composition with no key, so later changes to acceptedCountries or
    // fieldsConfig do not reach this screen while it stays composed.
    val countries = remember { coordinator.acceptedCountries }
    val fieldsConfig = remember { coordinator.fieldsConfig }
    val context = LocalContext.current

    // Message templates for validation and submission errors.
    val requiredFormat = stringResource(R.string.didit_kyb_validation_required)
    val emailFormat = stringResource(R.string.didit_kyb_validation_invalid_email)
    val amountFormat = stringResource(R.string.didit_kyb_validation_invalid_amount)
    val submissionFailedFormat = stringResource(R.string.didit_kyb_submission_failed)

    // Computed once: a saved draft wins over search values, and a null search country becomes an
    // empty code. The search name and number are read through .value here, not observed.
    var formState by remember {
        mutableStateOf(
            coordinator.drafts.manualForm
                ?: CompanyFormState(
                    companyName = coordinator.searchCompanyName.value,
                    registrationNumber = coordinator.searchRegistrationNumber.value,
                    countryCode = searchCountry.orEmpty(),
                )
        )
    }
    // Snapshot map, so adding or removing a field's message recomposes the form; keys are the
    // field keys returned by validateCompanyData.
    val fieldErrors = remember { mutableStateMapOf<String, String>() }
    // Plain map, not snapshot state, so writes to it never recompose; it is handed to
    // CompanyFormFields as positions and read only when validation picks a scroll target.
    val fieldIndices = remember { mutableMapOf<String, Int>() }
    // A non-null candidate in this value swaps the bottom area from the single submit button to
    // the match offer.
    var manualMatch by remember { mutableStateOf(KybManualEntryMatch()) }
    var matchError by remember { mutableStateOf<String?>(null) }

    val scrollState = rememberScrollState()

    // Returns true and clears old messages when nothing fails; otherwise replaces all messages
    // with the new set and scrolls toward the first failing field's recorded position, or to the
    // top if none is recorded.
    fun validateForm(): Boolean {
        val errors = validateCompanyData(
            formState,
            requiredMsg = { labelResId -> String.format(requiredFormat, context.getString(labelResId)) },
            invalidEmailMsg = emailFormat,
            invalidAmountMsg = amountFormat,
            fieldsConfig = fieldsConfig,
        )
        if (errors.isEmpty()) {
            fieldErrors.clear()
            return true
        }
        fieldErrors.clear()
        fieldErrors.putAll(errors)
        val firstField = firstErrorField(errors)
        val firstIndex = firstField?.let { fieldIndices[it] } ?: 0
        scope.launch {
            // Scrolls 40 short of the field, clamped at zero: a position of 300 scrolls to 260, a
            // position of 25 scrolls to 0.
            scrollState.animateScrollTo(maxOf(0, firstIndex - 40))
        }
        return false
    }

    // The payload is built before launching, so it reflects the form at the moment of the click
    // even if edits follow.
    fun submitCompanyData() {
        val companyData = buildCompanyData(formState, fieldsConfig)
        scope.launch {
            coordinator.submitCompany(companyData)
        }
    }

    // Passes the typed name, registration number and the last search's selectable companies (an
    // empty list when there is no response) to offer; true means a candidate is now shown and the
    // caller must not submit yet.
    fun offerMatchedCandidate(): Boolean {
        matchError = null
        manualMatch = manualMatch.offer(
            companyName = formState.companyName,
            registrationNumber = formState.registrationNumber,
            candidates = coordinator.searchResponse.value?.selectableCompanies ?: emptyList(),
        )
        return manualMatch.candidate != null
    }

    fun onFormChange(newState: CompanyFormState) {
        // An unchanged state returns early so it does not reset the match state or rewrite the
        // draft.
        if (newState == formState) return
        // A real edit moves the match state through formChanged and drops any match error; the
        // draft is updated with the form so reopening the screen restores it.
        manualMatch = manualMatch.formChanged()
        matchError = null
        formState = newState
        coordinator.drafts.manualForm = newState
    }

    // Ignored while loading. After selectCompany returns, any screen other than CONFIRMATION
    // counts as failure: the coordinator's error is moved into matchError and cleared there, so it
    // appears under the card instead of in the submission-failure text.
    fun useMatched(result: KybCompanySearchResult) {
        if (isLoading) return
        scope.launch {
            coordinator.clearError()
            matchError = null
            coordinator.selectCompany(result)
            if (coordinator.currentScreen.value != KybScreen.CONFIRMATION) {
                matchError = coordinator.errorMessage.value
                coordinator.clearError()
            }
        }
    }

    // A tap on empty space clears focus and hides the keyboard.
    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                })
            },
        horizontalPadding = DiditDimensions.spacingXL,
    ) {
        // The back lambda is remembered per coordinator so the header gets the same instance on
        // recomposition.
        FeatureStepsHeader(
            step = currentStep,
            totalSteps = totalSteps,
            onBack = remember(coordinator) { { coordinator.goBackFromManualEntry() } },
            onClose = onClose,
        )

        // weight(1f) gives the form all height left between header and buttons, so only the form
        // scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            Text(
                text = stringResource(R.string.didit_kyb_manual_title),
                style = FlowType.title,
                color = ThemeManager.primary,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            Text(
                text = stringResource(R.string.didit_kyb_manual_description),
                style = FlowType.lede,
                color = ThemeManager.secondary,
            )

            if (providerUnavailable) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(R.string.didit_kyb_manual_provider_unavailable),
                    style = DiditTypography.smallCaption,
                    color = ThemeManager.surface1,
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // onClearError drops one field's message; positions is the same map validateForm reads
            // for its scroll target.
            CompanyFormFields(
                state = formState,
                onStateChange = ::onFormChange,
                fieldErrors = fieldErrors,
                onClearError = { key -> fieldErrors.remove(key) },
                enabled = true,
                countryCodes = countries,
                config = fieldsConfig,
                loadCompanyTypes = coordinator::loadCompanyTypes,
                positions = fieldIndices,
            )

            // Submission failure reported by the coordinator, shown inline.
            errorMessage?.let { reason ->
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                // The coordinator's error text is placed into the submission-failed template, in
                // red.
                Text(
                    text = String.format(submissionFailedFormat, reason),
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Captured locally so the card and button lambdas act on this candidate even if
        // manualMatch changes later.
        val matched = manualMatch.candidate
        if (matched != null) {
            Text(
                text = stringResource(R.string.didit_kyb_manual_match_title),
                style = FlowType.lede,
                color = ThemeManager.primary,
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXS))
            Text(
                text = stringResource(R.string.didit_kyb_manual_match_description),
                style = DiditTypography.smallCaption,
                color = ThemeManager.secondary,
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            // Shown as selected; tapping the card does the same as the use button.
            CompanyCard(
                company = matched,
                isSelected = true,
                onClick = { useMatched(matched) },
                countryCode = searchCountry,
            )
            // Errors from adopting the candidate appear only here, beneath the card.
            matchError?.let { message ->
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = message,
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            PrimaryButton(
                text = stringResource(R.string.didit_kyb_manual_match_use),
                onClick = { useMatched(matched) },
                enabled = !isLoading,
                loading = isLoading,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            // Declines the candidate by its kybResponseId before validating, then submits directly
            // without calling offerMatchedCandidate again.
            SecondaryButton(
                text = stringResource(R.string.didit_kyb_manual_match_continue_manually),
                onClick = {
                    matchError = null
                    manualMatch = manualMatch.decline(matched.kybResponseId)
                    if (validateForm()) {
                        submitCompanyData()
                    }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // While loading, the label switches to the submitting text instead of a spinner, as
            // loading stays false.
            PrimaryButton(
                text = if (isLoading) {
                    stringResource(R.string.didit_kyb_manual_submitting)
                } else {
                    stringResource(R.string.didit_kyb_manual_button)
                },
                onClick = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    coordinator.clearError()
                    if (validateForm()) {
                        // Valid data is sent only when no candidate is offered; otherwise the
                        // match area replaces this button and the user chooses.
                        if (!offerMatchedCandidate()) {
                            submitCompanyData()
                        }
                    }
                },
                enabled = !isLoading,
                loading = false,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Footer spacing and attribution sit below the actions, outside the scrolling column.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }
}
