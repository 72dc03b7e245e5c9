/*
 * Builds the KYB company confirmation form, pre-fills it from the KYB check response (falling back
 * to the session's company data), validates it on the client and hands it to the coordinator for
 * submission. Each prefilled field prefers the check value, then the session company value, then
 * an empty string. Incorporation dates and phone numbers are first normalized by the private
 * helpers at the end. Every edit is mirrored into `coordinator.drafts`, so returning to the screen
 * restores the user's input instead of the prefill. Failed validation fills `fieldErrors` and
 * scrolls to the first failing field, using offsets gathered in `fieldPositions`.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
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
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.buildCompanyData
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Company Confirmation
 *
 * Reuses [CompanyFormFields] for the form.
 * Pre-fills all fields with data from the KYB check response or the session's company data.
 */
@Composable
internal fun CompanyConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // Scope tied to this composition; it runs the error auto-scroll and the submission, and both
    // are cancelled if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Collected coordinator flows; any change recomposes the screen, so the prefill, button label
    // and error text follow the coordinator.
    val kybCheck by coordinator.kybCheck.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Unkeyed `remember`: the step data, accepted countries and field config are read once when
    // the screen enters composition, and later coordinator changes to them are not picked up.
    val stepData = remember { coordinator.getSessionStepData() }
    val acceptedCountries = remember { coordinator.acceptedCountries }
    val fieldsConfig = remember { coordinator.fieldsConfig }

    // Needed inside the click handler, where `validateCompanyData` passes string resource ids that
    // must be turned into field names.
    val context = LocalContext.current

    // Format-string templates, filled in with String.format where they are used.
    val validationRequiredFormat = androidx.compose.ui.res.stringResource(
        me.didit.sdk.R.string.didit_kyb_validation_required
    )
    // Used verbatim, unlike the two format templates around it.
    val validationInvalidEmail = androidx.compose.ui.res.stringResource(
        me.didit.sdk.R.string.didit_kyb_validation_invalid_email
    )
    val validationInvalidAmount = androidx.compose.ui.res.stringResource(
        me.didit.sdk.R.string.didit_kyb_validation_invalid_amount
    )
    // Gets the coordinator's error message as its argument when shown below the form.
    val kybSubmissionFailedFormat = androidx.compose.ui.res.stringResource(
        me.didit.sdk.R.string.didit_kyb_submission_failed
    )

    // Build initial data from the KYB check response / session company data
    val initialForm = remember(kybCheck, stepData) {
        // Session company data, used wherever the check response lacks a value.
        val company = stepData?.kybCompany
        // Phone and country each come from the check first, then the session company. The country
        // is only a hint for choosing the phone's country among those that share the calling code.
        val parsedPhone = parsePhonePrefill(
            kybCheck?.phone ?: company?.phone,
            kybCheck?.countryCode ?: company?.countryCode
        )

        // Most fields fall back only on null, so an empty string from the check wins over a
        // non-empty session value. `companyType` uses `takeIf { isNotBlank() }` so blank values
        // fall through, with the selected company's type as a last resort. An unparsable phone
        // defaults to "+1 / US" with an empty number.
        CompanyFormState(
            companyName = kybCheck?.companyName
                ?: company?.companyName
                ?: "",
            alternativeNames = kybCheck?.alternativeNames
                ?: company?.alternativeNames
                ?: "",
            registrationNumber = kybCheck?.registrationNumber
                ?: company?.registrationNumber
                ?: "",
            taxNumber = kybCheck?.taxNumber
                ?: company?.taxNumber
                ?: "",
            vatNumber = kybCheck?.vatNumber
                ?: company?.vatNumber
                ?: "",
            countryCode = kybCheck?.countryCode
                ?: company?.countryCode
                ?: "",
            region = kybCheck?.region
                ?: company?.region
                ?: "",
            companyType = kybCheck?.companyType
                ?.takeIf { it.isNotBlank() }
                ?: company?.companyType?.takeIf { it.isNotBlank() }
                ?: coordinator.selectedCompany.value?.type
                ?: "",
            incorporationDate = resolveIncorporationDate(kybCheck, company),
            legalEntityIdentifier = kybCheck?.legalEntityIdentifier
                ?: company?.legalEntityIdentifier
                ?: "",
            locationOfRegistration = kybCheck?.locationOfRegistration
                ?: company?.locationOfRegistration
                ?: "",
            legalAddress = kybCheck?.registeredAddress
                ?: company?.registeredAddress
                ?: "",
            natureOfBusiness = kybCheck?.natureOfBusiness
                ?: company?.natureOfBusiness
                ?: "",
            website = kybCheck?.website
                ?: company?.website
                ?: "",
            email = kybCheck?.email
                ?: company?.email
                ?: "",
            phoneCountryCallingCode = parsedPhone?.callingCode ?: "1",
            phoneCountryAlpha2Code = parsedPhone?.alpha2Code ?: "US",
            phoneNationalNumber = parsedPhone?.nationalNumber ?: ""
        )
    }

    // Form state — restore from draft if user navigated back and forth
    var formState by remember { mutableStateOf(coordinator.drafts.confirmationForm ?: initialForm) }
    // Error text keyed by field name; a state map, so adding or removing entries recomposes the
    // fields that show them.
    val fieldErrors = remember { mutableStateMapOf<String, String>() }
    // Plain map, not state: writes from the form don't recompose. It is read only to find a
    // failing field's scroll offset.
    val fieldPositions = remember { mutableMapOf<String, Int>() }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            // Tap-to-dismiss keyboard.
            .pointerInput(Unit) {
                // A tap anywhere outside a consuming child clears focus and hides the keyboard;
                // the `Unit` key sets the detector up only once.
                detectTapGestures(
                    onTap = {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                    }
                )
            },
        horizontalPadding = DiditDimensions.spacingXL
    ) {
        // Shows the step counter, with a close action when `onClose` is given.
        FeatureStepsHeader(step = currentStep, totalSteps = totalSteps, onClose = onClose)

        // Shared by the scrolling column and the Confirm handler, which scrolls it to errors.
        val scrollState = rememberScrollState()

        // `weight(1f)` gives the scrolling content the leftover height, keeping the button and
        // footer fixed below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
        ) {
            // Title + description
            Spacer(Modifier.height(DiditDimensions.spacingXL))
            Text(
                text = stringResource(R.string.didit_kyb_confirmation_title),
                style = FlowType.title,
                color = ThemeManager.primary
            )
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.didit_kyb_confirmation_description),
                style = FlowType.lede,
                color = ThemeManager.secondary
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // Form fields (shared component)
            // Updates both formState and coordinator.drafts on every change so
            // the form persists across navigation.
            CompanyFormFields(
                state = formState,
                onStateChange = {
                    formState = it
                    coordinator.drafts.confirmationForm = it
                },
                fieldErrors = fieldErrors,
                onClearError = { fieldErrors.remove(it) },
                enabled = true,
                countryCodes = acceptedCountries,
                config = fieldsConfig,
                loadCompanyTypes = coordinator::loadCompanyTypes,
                positions = fieldPositions
            )

            // Error display
            errorMessage?.let { error ->
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                // Shows the coordinator's error until the next Confirm tap clears it.
                Text(
                    text = String.format(kybSubmissionFailedFormat, error),
                    style = me.didit.sdk.ui.theme.DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E)
                )
            }

            Spacer(Modifier.height(DiditDimensions.spacingLG))
        }

        Spacer(Modifier.height(DiditDimensions.spacingSM))

        // "Confirm" button
        PrimaryButton(
            text = if (isLoading) {
                // The label switches while the coordinator is submitting; `enabled = !isLoading`
                // also blocks repeat taps.
                stringResource(R.string.didit_kyb_confirmation_confirming)
            } else {
                stringResource(R.string.didit_kyb_confirmation_button)
            },
            onClick = {
                // Dismiss the keyboard and clear any stale backend error
                // before validating.
                focusManager.clearFocus()
                keyboardController?.hide()
                coordinator.clearError()

                // Client-side validation
                val errors = validateCompanyData(
                    values = formState,
                    requiredMsg = { resId ->
                        String.format(
                            validationRequiredFormat,
                            context.getString(resId)
                        )
                    },
                    invalidEmailMsg = validationInvalidEmail,
                    invalidAmountMsg = validationInvalidAmount,
                    fieldsConfig = fieldsConfig
                )

                if (errors.isNotEmpty()) {
                    // Replaces the whole set, so errors on fields the user has since fixed
                    // disappear.
                    fieldErrors.clear()
                    fieldErrors.putAll(errors)
                    // Auto-scroll to the first failing field, using the
                    // positions recorded in fieldPositions.
                    val firstKey = firstErrorField(errors)
                    // Falls back to the top when there is no first key or no recorded offset for
                    // it.
                    val targetY = firstKey?.let { fieldPositions[it] } ?: 0
                    coroutineScope.launch {
                        // Leaves a 40-pixel margin above the field; with targetY 25 the result is
                        // clamped to 0 rather than going negative.
                        scrollState.animateScrollTo((targetY - 40).coerceAtLeast(0))
                    }
                    // Stops here, so invalid data is never submitted.
                    return@PrimaryButton
                }

                // Clear errors and submit
                fieldErrors.clear()
                val companyData = buildCompanyData(formState, fieldsConfig)
                coroutineScope.launch {
                    // Runs in the screen's scope; progress and failures come back through
                    // `isLoading` and `errorMessage`.
                    coordinator.submitCompany(companyData)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingSM))
    }
}

/**
 * Keeps only a leading yyyy-MM-dd after trimming: "2015-03-07T00:00:00Z" becomes "2015-03-07",
 * while "07/03/2015" or null becomes "". Only the digit pattern is checked, not whether the month
 * or day exists.
 */
private fun normalizeIncorporationDate(value: String?): String {
    val trimmedValue = value?.trim().orEmpty()
    if (trimmedValue.isBlank()) {
        return ""
    }

    val dateRegex = Regex("""^(\d{4}-\d{2}-\d{2})""")
    return dateRegex.find(trimmedValue)?.groupValues?.get(1).orEmpty()
}

/**
 * Tries the check's own date, then its registry data, then the session company. A source that is
 * blank or has no leading date falls through to the next one.
 */
private fun resolveIncorporationDate(check: KybCheckResponse?, company: KybCompanySummaryRaw?): String {
    val normalizedDirect = normalizeIncorporationDate(check?.incorporationDate)
    if (normalizedDirect.isNotBlank()) {
        return normalizedDirect
    }

    val normalizedRegistry = normalizeIncorporationDate(check?.registryData?.incorporationDate)
    if (normalizedRegistry.isNotBlank()) {
        return normalizedRegistry
    }

    return normalizeIncorporationDate(company?.incorporationDate)
}

/**
 * Returns null unless the phone reads "+", 1–4 digits, whitespace, then the rest. Non-digits are
 * stripped from the rest, and fewer than four remaining digits also gives null. "+1 (202)
 * 555-0100" yields code "1" and number "2025550100". "+12025550100" has no space and yields null,
 * so the form falls back to its defaults.
 */
private fun parsePhonePrefill(phone: String?, companyCountryCode: String?): PhonePrefill? {
    val trimmed = phone?.trim().orEmpty()

    val regionHintRegex = Regex("""^\+(\d{1,4})\s+(.+)$""")
    val regionMatch = regionHintRegex.find(trimmed) ?: return null
    val callingCode = regionMatch.groupValues[1]
    val nationalNumber = regionMatch.groupValues[2].replace(Regex("""[^0-9]"""), "")

    if (nationalNumber.length < 4) return null

    return PhonePrefill(
        callingCode = callingCode,
        alpha2Code = resolvePhoneCountryAlpha2Code(callingCode, companyCountryCode),
        nationalNumber = nationalNumber
    )
}

/**
 * Keeps the company's country only if it is a two-letter code whose calling code equals the parsed
 * one. This picks the right country when several share a code. Otherwise it looks the country up
 * from the calling code, defaulting to "US" when the lookup returns null.
 */
private fun resolvePhoneCountryAlpha2Code(callingCode: String, companyCountryCode: String?): String {
    val normalizedCompanyCode = companyCountryCode?.trim()?.uppercase(Locale.ROOT)
    if (
        normalizedCompanyCode?.length == 2 &&
        CountryUtils.alpha2ToCallingCode(normalizedCompanyCode) == callingCode
    ) {
        return normalizedCompanyCode
    }

    return CountryUtils.callingCodeToAlpha2(callingCode) ?: "US"
}
