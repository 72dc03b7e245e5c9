/*
 * Shows the company search step of the business verification flow, where the user picks a registry
 * country, a US state when the country is US, and a company name or registration number, then
 * starts a search on the coordinator. The inputs live in a search draft held by the coordinator.
 * The draft is seeded once from the coordinator's saved search values, or else from the session's
 * expected company details. Effects then preselect a country and may start one search on their
 * own. The coordinator's loading and error flows drive the button label, the disabled state and
 * the error text.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.features.kyb.splitSearchCountryCode
import me.didit.sdk.features.kyb.components.KybCountryDocumentNames
import me.didit.sdk.features.kyb.components.UsStateSelectionModal
import me.didit.sdk.features.kyb.components.UsStateSelectorButton
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Composes the search form and its country and state dialogs. The search runs through
 * coordinator.searchCompany, and the result is observed only through the isLoading and
 * errorMessage flows collected here.
 */
@Composable
internal fun CompanySearchScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val isLoading by coordinator.isLoading.collectAsState()
    val error by coordinator.errorMessage.collectAsState()
    val acceptedCountries = remember { coordinator.acceptedCountries }
    // When the accepted list is empty, falls back to every ISO country that converts through
    // alpha-3 into a Country. A non-empty accepted list whose entries all fail Country.fromAny
    // yields an empty list, not the fallback, because takeIf has already passed.
    val countries = remember(acceptedCountries) {
        acceptedCountries.takeIf { it.isNotEmpty() }
            ?.mapNotNull { Country.fromAny(it) }
            ?.sortedBy { it.name }
            ?: Locale.getISOCountries()
                .mapNotNull { alpha2 -> CountryUtils.alpha2ToAlpha3(alpha2)?.let { Country.from(it) } }
                .sortedBy { it.name }
    }
    // Read once per entry into composition, so later changes to the session step data are not
    // picked up here.
    val details = remember { coordinator.getSessionStepData()?.kybExpectedDetails }
    // The expected registry country string is split into the two parts the rest of the screen
    // treats as country code and US state code; both are compared as strings below.
    val (sessionCountryAlpha3, sessionUsStateCode) = splitSearchCountryCode(details?.registryCountry)
    val sessionCompanyName = remember { details?.companyName.orEmpty() }
    val sessionRegistrationNumber = remember { details?.registrationNumber.orEmpty() }
    // These snapshots of the coordinator's saved search are taken at first composition, so later
    // writes to those flows do not change the prefill decision.
    val sessionSearchCompanyName = remember { coordinator.searchCompanyName.value }
    val sessionSearchRegistrationNumber = remember { coordinator.searchRegistrationNumber.value }
    val sessionSearchCountry = remember { coordinator.searchCountry.value.orEmpty() }
    val (sessionSearchCountryAlpha3, sessionSearchState) = splitSearchCountryCode(sessionSearchCountry)
    // Any saved search value means the user has searched before. The saved search then wins over
    // the expected details and turns off the automatic session search.
    val hasSessionSearchPrefill =
        sessionSearchCountry.isNotEmpty() || sessionSearchCompanyName.isNotBlank() ||
            sessionSearchRegistrationNumber.isNotBlank()
    // The draft belongs to the coordinator, not to remember, so typed values and the chosen
    // country outlive this composable for as long as the coordinator keeps that draft.
    val draft = coordinator.drafts.search
    // Seeds the draft only on its first use, so returning to the screen keeps the user's edits
    // instead of resetting them to the session values.
    if (!draft.initialized) {
        draft.initialized = true
        draft.companyName = if (hasSessionSearchPrefill) sessionSearchCompanyName else sessionCompanyName
        draft.registrationNumber =
            if (hasSessionSearchPrefill) sessionSearchRegistrationNumber else sessionRegistrationNumber
        // The saved search state is used first, then the expected state; both may be empty.
        draft.usState = sessionSearchState.ifEmpty { sessionUsStateCode }
    }
    val selectedCountry = draft.country
    var showCountryDialog by remember { mutableStateOf(false) }
    var showUsStateDialog by remember { mutableStateOf(false) }
    // True when the selected country's alpha-2 code, uppercased, equals the session registry
    // country code; this hides the Change link and is required for the automatic search.
    val countryIsFixed =
        sessionCountryAlpha3.isNotEmpty() &&
            selectedCountry?.alpha2Code?.uppercase(Locale.ROOT) == sessionCountryAlpha3
    // The state picker is locked only when the country is fixed and the session supplies a state.
    val usStateIsFixed = countryIsFixed && sessionUsStateCode.isNotEmpty()
    val selectedIsUS = selectedCountry?.alpha2Code?.isUSCountry() == true
    // Hiding the field does not clear draft.registrationNumber, so a prefilled number is still
    // checked by canSearch and sent with the search.
    val registrationNumberVisible = coordinator.fieldsConfig.isShown("registration_number")
    // A non-blank number is enough; otherwise the trimmed name needs at least 3 characters. For
    // example "  Ab " trims to 2 and fails, while "Abc" passes. A US selection also needs a state.
    val canSearch =
        selectedCountry != null &&
            (draft.registrationNumber.isNotBlank() || draft.companyName.trim().length >= 3) &&
            (!selectedIsUS || draft.usState.isNotBlank())

    // Set before any preselection, so the body does its work at most once while this remembered
    // flag lives.
    var didApplySessionCountry by remember { mutableStateOf(false) }
    // Preselect a country: saved search, expected details, geolocation, then device locale.
    LaunchedEffect(Unit) {
        if (didApplySessionCountry) return@LaunchedEffect
        didApplySessionCountry = true
        // Runs only when the draft has no country yet, so a country kept in the draft from earlier
        // is never replaced here.
        if (draft.country == null && countries.isNotEmpty()) {
            // The saved search country is tried as alpha-2 and then through Country.from. It is
            // used only if it is in the allowed list; otherwise the next source is tried.
            if (sessionSearchCountryAlpha3.isNotEmpty()) {
                (Country.fromAlpha2(sessionSearchCountryAlpha3) ?: Country.from(sessionSearchCountryAlpha3))?.let { preferred ->
                    countries.firstOrNull { it.code == preferred.code }?.let { country ->
                        draft.country = country
                        return@LaunchedEffect
                    }
                }
            }
            // Expected details come before the step's countryExpected value.
            val backendExpectedCountryCode =
                sessionCountryAlpha3.takeIf { it.isNotEmpty() }
                    ?: coordinator.getSessionStepData()?.countryExpected
            if (backendExpectedCountryCode != null) {
                (Country.from(backendExpectedCountryCode) ?: Country.fromAlpha2(backendExpectedCountryCode))?.let { preferred ->
                    countries.firstOrNull { it.code == preferred.code }?.let { country ->
                        draft.country = country
                        return@LaunchedEffect
                    }
                }
            }
            // Geolocation and locale choices are marked automatic, so the detectedCountry effect
            // below may still replace them.
            GeolocationManager.detectedCountry.value?.let { Country.fromAlpha2(it) }?.let { preferred ->
                countries.firstOrNull { it.code == preferred.code }?.let { country ->
                    draft.country = country
                    draft.isCountryAutomatic = true
                    return@LaunchedEffect
                }
            }
            // Matches the device locale region by alpha-2, e.g. a German locale gives "DE". An
            // empty region matches no country, and the draft stays empty.
            Locale.getDefault().country.uppercase(Locale.ROOT).let { countryCode ->
                countries.firstOrNull { it.alpha2Code.uppercase(Locale.ROOT) == countryCode }?.let { country ->
                    draft.country = country
                    draft.isCountryAutomatic = true
                }
            }
        }
    }

    val detectedCountry by GeolocationManager.detectedCountry.collectAsState()
    // Re-runs on every geolocation update. It steps aside once the user has picked a country by
    // hand, which sets isCountryAutomatic to false with a non-null country.
    LaunchedEffect(detectedCountry) {
        if (!draft.isCountryAutomatic && draft.country != null) return@LaunchedEffect
        detectedCountry?.let { code ->
            Country.fromAlpha2(code)?.let { preferred -> countries.firstOrNull { it.code == preferred.code } }
                ?.let { country ->
                    draft.country = country
                    draft.isCountryAutomatic = true
                    // Drops any US state when geolocation moves the draft to a non-US country, so
                    // a stale state is not sent.
                    if (!(country.alpha2Code.isUSCountry())) draft.usState = ""
                }
        }
    }

    val sessionCanAutoSearch =
        sessionCompanyName.isNotEmpty() || sessionRegistrationNumber.isNotEmpty()
    // Auto-search needs an expected country plus a name or number, and only happens when there is
    // no saved search from an earlier attempt.
    val shouldAutoSearchFromSession =
        sessionCountryAlpha3.isNotEmpty() && sessionCanAutoSearch && !hasSessionSearchPrefill
    var didStartSessionSearch by remember { mutableStateOf(false) }
    // Keyed on the inputs and loading flag, so the check repeats until the draft matches the
    // session values and nothing is loading.
    LaunchedEffect(
        draft.country,
        draft.usState,
        draft.companyName,
        draft.registrationNumber,
        isLoading,
    ) {
        if (!shouldAutoSearchFromSession || didStartSessionSearch || isLoading) return@LaunchedEffect
        // Any edit that makes the draft differ from the session values, or a country other than
        // the fixed one, stops the automatic search. After that only the button can search.
        if (!countryIsFixed || draft.usState != sessionUsStateCode || draft.companyName != sessionCompanyName || draft.registrationNumber != sessionRegistrationNumber || !canSearch) return@LaunchedEffect
        // Set before the call, so at most one automatic search starts while this flag is
        // remembered.
        didStartSessionSearch = true
        val country = draft.country ?: return@LaunchedEffect
        coordinator.searchCompany(
            buildSearchCountryCode(country.alpha2Code, draft.usState),
            draft.companyName.trim(),
            draft.registrationNumber.trim(),
        )
    }

    // Picks the country-specific label and term resources for the registration number; a null
    // alpha-2 is passed when no country is selected.
    val (registrationNumberLabelRes, registrationNumberTermRes) =
        KybCountryDocumentNames.searchNumberTerms(selectedCountry?.alpha2Code)
    val usStateDialogEnabled = !usStateIsFixed
    // Text fields stay disabled until a country is chosen, and a state too for the US, and while a
    // search runs.
    val searchInputsEnabled = selectedCountry != null && (!selectedIsUS || draft.usState.isNotBlank()) && !isLoading

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeManager.background),
        horizontalPadding = 20.dp,
    ) {
        FeatureStepsHeader(
            step = currentStep,
            totalSteps = totalSteps,
            onClose = onClose,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 24.dp)) {
                Text(
                    text = stringResource(R.string.didit_kyb_search_title),
                    style = FlowType.title,
                    color = FlowColors.current.heading,
                )
                Text(
                    text = stringResource(R.string.didit_kyb_search_description),
                    style = FlowType.lede,
                    color = FlowColors.current.textSubtle,
                )
            }

            // Country card: flag, label, current name or a select prompt, and a Change link unless
            // the country comes fixed from the session.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, FlowColors.current.line, RoundedCornerShape(16.dp))
                    .padding(16.dp)
                    .heightIn(min = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                selectedCountry?.let { country ->
                    RemoteFlagView(
                        countryCode = country.alpha2Code.lowercase(Locale.ROOT),
                        size = 24.dp,
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = stringResource(R.string.didit_kyb_search_country_label),
                        style = FlowType.small,
                        color = FlowColors.current.textSubtle,
                    )
                    Text(
                        text = selectedCountry?.name
                            ?: stringResource(R.string.didit_kyb_search_select_country),
                        style = FlowType.rowTitle,
                        color = FlowColors.current.heading,
                    )
                }
                if (!countryIsFixed) {
                    Text(
                        text = stringResource(R.string.didit_kyb_search_change),
                        style = FlowType.rowText,
                        color = FlowColors.current.accent,
                        modifier = Modifier
                            .clickable(enabled = !isLoading) {
                                // Focus is cleared before the dialog opens, so the keyboard does
                                // not stay over the modal.
                                focusManager.clearFocus()
                                showCountryDialog = true
                            }
                            .padding(vertical = 8.dp),
                    )
                }
            }

            // The state picker is shown only for a US country. Switching away clears the state in
            // the dialog and geolocation handlers.
            if (selectedIsUS) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier) {
                    Text(
                        text = stringResource(R.string.didit_kyb_search_us_state_label),
                        style = FlowType.small,
                        color = FlowColors.current.textSubtle,
                    )
                    UsStateSelectorButton(
                        text = draft.usState,
                        onClick = {
                            focusManager.clearFocus()
                            showUsStateDialog = true
                        },
                        enabled = usStateDialogEnabled && !isLoading,
                    )
                }
            }

            if (registrationNumberVisible) {
                Text(
                    text = stringResource(R.string.didit_kyb_search_name_or_number, stringResource(registrationNumberTermRes)),
                    style = FlowType.rowText,
                    color = FlowColors.current.textSubtle,
                )
            }

            // Edits write straight into the coordinator's draft, which the auto-search effect and
            // canSearch read.
            SearchTextField(
                value = draft.companyName,
                onValueChange = { draft.companyName = it },
                label = stringResource(R.string.didit_kyb_editor_company_name),
                enabled = searchInputsEnabled,
                onDone = {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                },
            )

            if (registrationNumberVisible) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier) {
                    SearchTextField(
                        value = draft.registrationNumber,
                        onValueChange = { draft.registrationNumber = it },
                        label = stringResource(registrationNumberLabelRes),
                        enabled = searchInputsEnabled,
                        onDone = {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        },
                    )
                    Text(
                        text = stringResource(R.string.didit_kyb_search_number_hint),
                        style = FlowType.small,
                        color = FlowColors.current.textSubtle,
                    )
                }
            }

            // Shows the coordinator's current error message under the inputs; the search button
            // clears it before each new search.
            error?.let {
                Text(
                    it,
                    color = FlowColors.current.dangerText,
                    style = FlowType.rowText,
                )
            }

            Spacer(Modifier.height(4.dp))
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
        ) {
            // The label changes to the searching text while isLoading is true, and the button is
            // disabled until canSearch holds.
            PrimaryButton(
                text = stringResource(if (isLoading) R.string.didit_kyb_search_searching else R.string.didit_kyb_search_button),
                onClick = {
                    val country = draft.country ?: return@PrimaryButton
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    coordinator.clearError()
                    scope.launch {
                        // Sends the combined country and state code plus the trimmed name and
                        // number; the state is empty for non-US countries because it is cleared on
                        // switching.
                        coordinator.searchCompany(
                            buildSearchCountryCode(country.alpha2Code, draft.usState),
                            draft.companyName.trim(),
                            draft.registrationNumber.trim(),
                        )
                    }
                },
                enabled = canSearch && !isLoading,
            )
            DiditFlowRow(horizontalSpacing = 4.dp, centered = true) {
                Text(
                    text = stringResource(R.string.didit_kyb_search_button),
                    color = FlowColors.current.textSubtle,
                    style = FlowType.small,
                )
            }
            PoweredByView(modifier = Modifier.fillMaxWidth())
        }
    }

    // A pick from the dialog is marked manual, which stops the geolocation effect from overriding
    // it, and drops the state for non-US countries.
    if (showCountryDialog) {
        CountrySelectionModal(
            countries = countries,
            selectedCountry = draft.country,
            preselectedCountry = draft.country,
            onCountrySelected = {
                draft.country = it
                draft.isCountryAutomatic = false
                if (!it.alpha2Code.isUSCountry()) draft.usState = ""
                showCountryDialog = false
            },
            onDismiss = { showCountryDialog = false },
        )
    }

    // Choosing a state only updates the draft; the dialog flag is reset only through onDismiss.
    if (showUsStateDialog) {
        UsStateSelectionModal(
            selected = draft.usState,
            onSelect = { draft.usState = it.code },
            onDismiss = { showUsStateDialog = false },
        )
    }
}

/**
 * Single-line field with a floating label: the label is a placeholder in the lede style while the
 * value is empty, and a small caption above the text once anything is typed. It is also the
 * field's content description for accessibility, and the keyboard's Done action calls onDone,
 * which the callers use to hide the keyboard and clear focus.
 */
@Composable
private fun SearchTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    onDone: () -> Unit,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
        enabled = enabled,
        singleLine = true,
        textStyle = FlowType.lede.copy(color = FlowColors.current.heading),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        cursorBrush = SolidColor(ThemeManager.button1),
        decorationBox = { inner ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .border(1.dp, FlowColors.current.lineStrong, RoundedCornerShape(12.dp))
                    .background(FlowColors.current.surface, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                if (value.isNotEmpty()) {
                    Text(
                        text = label,
                        style = FlowType.small,
                        color = FlowColors.current.textSubtle,
                    )
                }
                Box(contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) {
                        Text(
                            text = label,
                            style = FlowType.lede,
                            color = FlowColors.current.textSubtle,
                        )
                    }
                    inner()
                }
            }
        },
    )
}
