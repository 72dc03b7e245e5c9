/*
 * Chooses the country for the document step and routes the user to one of three views. The country
 * is picked once on entry: a selectable expected session country first, then an already detected
 * GPS country, then the only country, then the first in the list. A GPS result that arrives later
 * can still replace a provisional pick. When the chosen country offers a non-document method, the
 * ID methods view is wired up and shown. Otherwise the screen shows the document chooser, a
 * "nothing accepted" notice or a "not set up" notice. Both views share one country picker modal,
 * and the modal reports the user's choice through handleCountryChange.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentCountrySelection
import me.didit.sdk.features.document.components.ChooseIdScreen
import me.didit.sdk.features.document.components.ChooseWallet
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.IssuedInCard
import me.didit.sdk.features.idmethods.IdMethodsModel
import me.didit.sdk.features.idmethods.ui.IdMethodsStepView
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.ProblemScreen
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepScreen
import me.didit.sdk.ui.components.problemToneColors
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Document step: picks an initial country, then shows the ID methods view when
 * the country offers non-document methods, otherwise the document chooser, or a
 * problem screen when no country or no document can be offered.
 */
@Composable
internal fun DocumentSelectionScreen(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember has no keys, so this snapshot is read on first composition and kept while the
    // screen stays composed.
    val sessionData = remember { DiditSdk.sessionStepData }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var selectedCountry by remember { mutableStateOf<Country?>(null) }
    var preselectedCountry by remember { mutableStateOf<Country?>(null) }
    var showCountrySelector by remember { mutableStateOf(false) }
    var hasInitialized by remember { mutableStateOf(false) }
    // Provisional (GPS may still upgrade the pick) and defaulted (the picker
    // may open on first display) selections.
    var isCountryProvisional by remember { mutableStateOf(false) }
    var isCountryDefault by remember { mutableStateOf(false) }
    // Limits the automatic picker opening to once for as long as this state is remembered, even
    // when the effect's keys change later.
    var hasOpenedCountryPickerOnStart by remember { mutableStateOf(false) }

    // Collected as state so the second LaunchedEffect below restarts whenever detection emits a
    // new value.
    val geoDetectedCountry by GeolocationManager.detectedCountry.collectAsState()

    val selectableCountries = remember(sessionData) {
        DocumentCountrySelection.selectableCountries(sessionData)
    }

    // The list is empty when no country is chosen, when there is no session data, or when
    // documentsAllowed is null.
    val documents = remember(selectedCountry, sessionData) {
        selectedCountry?.code?.let { code ->
            sessionData?.let { data ->
                data.documentsAllowed?.enabledDocuments(code, data.expectedDocumentTypes) ?: emptyList()
            } ?: emptyList()
        } ?: emptyList()
    }
    val canChangeCountry = DocumentCountrySelection.canChange(sessionData)
    val hasSingleAvailableCountry = selectableCountries.size == 1
    val hasNoSelectableCountries = selectableCountries.isEmpty()

    // Priority: session-expected country (filtered to the selectable list) >
    // provisional GPS detection > single available country > first selectable.
    LaunchedEffect(Unit) {
        // Works with the remembered flag so the chain below assigns the initial selection at most
        // once while this state survives.
        if (hasInitialized) return@LaunchedEffect
        hasInitialized = true

        // countryExpected wins over country. Either one may be a name or a code, since
        // Country.from resolves it.
        val expectedNameOrCode = sessionData?.countryExpected ?: sessionData?.country
        if (expectedNameOrCode != null) {
            val expectedCountry = Country.from(expectedNameOrCode)
            // An expected country outside the selectable list is ignored, and selection falls
            // through to the GPS step.
            if (expectedCountry != null && selectableCountries.any { it.code == expectedCountry.code }) {
                preselectedCountry = expectedCountry
                selectedCountry = expectedCountry
            }
        }

        if (selectedCountry == null) {
            // Reads the flow's current value directly, so a country already detected before this
            // effect runs is used at once.
            GeolocationManager.detectedCountry.value?.let { geoCountry ->
                val detectedCountry = Country.fromAlpha2(geoCountry)
                if (detectedCountry != null && selectableCountries.any { it.code == detectedCountry.code }) {
                    preselectedCountry = detectedCountry
                    selectedCountry = detectedCountry
                    // Marked provisional so that a later GPS emission may still replace it.
                    isCountryProvisional = true
                }
            }
        }

        // A sole country is selected without setting preselectedCountry or either flag, so GPS
        // never replaces it and the picker does not auto-open.
        if (selectedCountry == null && hasSingleAvailableCountry) {
            selectedCountry = selectableCountries.firstOrNull()
        }

        // Last resort. With selectable [DE, FR], an expected "ES" that is not listed and no GPS
        // value, DE is chosen and marked both provisional and default.
        if (selectedCountry == null && selectableCountries.isNotEmpty()) {
            val firstAvailable = selectableCountries.first()
            preselectedCountry = firstAvailable
            selectedCountry = firstAvailable
            isCountryProvisional = true
            isCountryDefault = true
        }
    }

    // The detected country may arrive after the UI renders: upgrade a
    // provisional selection.
    LaunchedEffect(geoDetectedCountry) {
        // The provisional flag is passed in. After an upgrade it stays set, so a later detection
        // is judged as provisional again, while the default flag is cleared.
        val upgrade =
            DocumentCountrySelection.geoUpgrade(isCountryProvisional, geoDetectedCountry, selectableCountries)
        if (upgrade != null) {
            preselectedCountry = upgrade
            selectedCountry = upgrade
            isCountryDefault = false
        }
    }

    // A manual pick clears both flags. GPS then no longer overrides the choice, and the start-up
    // picker condition loses its default input.
    val handleCountryChange = { country: Country ->
        preselectedCountry = DocumentCountrySelection.pinnedInPicker(preselectedCountry, isCountryDefault)
        selectedCountry = country
        isCountryProvisional = false
        isCountryDefault = false
    }

    val idMethodsByCountry = remember(selectedCountry, sessionData) {
        IdMethodsModel.methodsForCountry(sessionData?.idVerificationMethods, selectedCountry?.code)
    }
    val hasNonDocumentMethodForSelectedCountry = remember(selectedCountry, sessionData) {
        IdMethodsModel.hasNonDocumentMethod(sessionData?.idVerificationMethods, selectedCountry?.code)
    }

    // Re-evaluated whenever a key changes. Once it opens the picker, the guard flag stops any
    // further automatic opening.
    LaunchedEffect(isCountryDefault, canChangeCountry, hasNonDocumentMethodForSelectedCountry) {
        if (
            !hasOpenedCountryPickerOnStart &&
            DocumentCountrySelection.opensPickerOnStart(
                isCountryDefault,
                canChangeCountry,
                hasNonDocumentMethodForSelectedCountry,
            )
        ) {
            hasOpenedCountryPickerOnStart = true
            showCountrySelector = true
        }
    }

    val idMethods = coordinator.idMethods
    // Keyed on the instance: stop runs when the screen leaves composition, and also on the old
    // instance if coordinator.idMethods changes.
    DisposableEffect(idMethods) {
        onDispose {
            // Stop the ID methods flow when the document step leaves composition.
            idMethods.stop()
        }
    }

    // Logs the click before delegating. country_code is left out of the details when no country is
    // selected.
    val handleDocumentSelected: (DocumentType) -> Unit = { documentType ->
        EventService.buttonClicked(
            component = SessionEventComponent.PRIMARY_BUTTON,
            step = SessionEventStep.DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY,
            buttonText = documentType.apiString,
            additionalDetails = buildMap {
                put("document_type", documentType.apiString)
                selectedCountry?.code?.let { put("country_code", it) }
            }
        )
        coordinator.didSelectDocument(documentType, selectedCountry?.code)
    }

    // Open the picker when the coordinator requests the country sheet, then
    // acknowledge the request.
    val requested by coordinator.countrySheetRequested.collectAsState()
    // The request is acknowledged even when the country cannot change, so it is consumed without
    // the picker opening.
    LaunchedEffect(requested) {
        if (requested) {
            if (canChangeCountry) {
                showCountrySelector = true
            }
            coordinator.countrySheetShown()
        }
    }

    val countrySelectorTitle = stringResource(R.string.didit_doc_country_sheet_title)

    val countryForMethods = selectedCountry
    // Non-document branch. It needs a selected country because the methods view and callbacks are
    // keyed on its code.
    if (hasNonDocumentMethodForSelectedCountry && countryForMethods != null) {
        val countryCode = countryForMethods.code
        // Restarts when the country, methods, documents or changeability change. Each run rewires
        // the callbacks, then calls start with the new inputs.
        LaunchedEffect(idMethodsByCountry, countryCode, documents, canChangeCountry) {
            // Captures this run's countryCode, so a later country change is only seen after the
            // effect restarts.
            idMethods.onDocumentSelected = { doc -> coordinator.didSelectDocument(doc, countryCode) }
            idMethods.onResponse = { response -> coordinator.complete(response) }
            idMethods.onComplete = { feature -> coordinator.complete(feature) }
            idMethods.start(
                entry = idMethodsByCountry,
                countryCode = countryCode,
                documentTypes = documents,
                canChangeCountry = canChangeCountry,
            )
        }

        IdMethodsStepView(
            coordinator = idMethods,
            countryCode = countryCode,
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            onBack = if (canChangeCountry) {
                { showCountrySelector = true }
            } else {
                null
            },
            onExit = onExit,
            modifier = modifier,
        )

        // Repeated here because the early return below skips the modal at the end of the function.
        if (showCountrySelector) {
            CountrySelectionModal(
                countries = selectableCountries,
                selectedCountry = selectedCountry,
                preselectedCountry = DocumentCountrySelection.pinnedInPicker(preselectedCountry, isCountryDefault),
                onCountrySelected = handleCountryChange,
                onDismiss = { showCountrySelector = false },
                title = countrySelectorTitle,
            )
        }
        // Ends composition for this branch, so the document chooser and problem screens are never
        // drawn alongside the methods view.
        return
    }

    // currentFeatureIndex is zero-based, so index 0 is shown as step 1 of totalFeatures.
    val header: @Composable () -> Unit = {
        FeatureStepsHeader(
            step = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose,
        )
    }
    // Null hides the change-country control on the screens below.
    val onChangeCountry = if (canChangeCountry) {
        { showCountrySelector = true }
    } else {
        null
    }

    when {
        // Checked first: an empty selectable list shows "not set up" regardless of any selection.
        hasNoSelectableCountries -> NotSetUpScreen(
            header = header,
            onContact = onExit,
        )

        // Non-null by this condition. A country with no enabled documents shows the notice instead
        // of an empty chooser.
        selectedCountry != null && documents.isEmpty() -> NothingAcceptedScreen(
            header = header,
            country = selectedCountry!!,
            onChangeCountry = onChangeCountry,
        )

        else -> ChooseIdScreen(
            header,
            selectedCountry,
            onChangeCountry,
            documents,
            emptyList<ChooseWallet>(),
            false,
            handleDocumentSelected,
            { _: ChooseWallet -> },
            {},
        )
    }

    // The same picker as in the methods branch, drawn after whichever of the three views was
    // chosen.
    if (showCountrySelector) {
        CountrySelectionModal(
            countries = selectableCountries,
            selectedCountry = selectedCountry,
            preselectedCountry = DocumentCountrySelection.pinnedInPicker(preselectedCountry, isCountryDefault),
            onCountrySelected = handleCountryChange,
            onDismiss = { showCountrySelector = false },
            title = countrySelectorTitle,
        )
    }
}

/** "Nothing accepted" — the selected country accepts no documents. */
@Composable
internal fun NothingAcceptedScreen(
    header: @Composable () -> Unit,
    country: Country,
    onChangeCountry: (() -> Unit)?,
) {
    // A blank app name is treated as missing, so the generic message variant is used.
    val appName: String? = ThemeManager.appName?.takeUnless { it.isBlank() }
    // Without a change-country callback there is no action. listOfNotNull then passes an empty
    // action list.
    val action = onChangeCountry?.let {
        ProblemAction(
            text = stringResource(R.string.didit_doc_change_country),
            style = ProblemActionStyle.PRIMARY,
            onClick = it,
        )
    }
    StepScreen(header, listOfNotNull(action)) {
        StepHead(stringResource(R.string.didit_doc_choose_your_id), null)
        IssuedInCard(country = country, changeCountry = onChangeCountry)
        // The colours come from the review tone and follow the current dark-theme setting.
        val (toneBackground, toneForeground) = problemToneColors(ProblemTone.REVIEW, ThemeManager.isDark)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(toneBackground, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                painter = painterResource(R.drawable.didit_ic_vf_info),
                contentDescription = null,
                tint = toneForeground,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .size(16.dp),
            )
            // The app-named message takes the app name and the country name. The generic message
            // takes only the country name.
            Text(
                text = appName?.let { stringResource(R.string.didit_doc_nothing_accepted, it, country.name) }
                    ?: stringResource(R.string.didit_doc_nothing_accepted_generic, country.name),
                color = FlowColors.current.heading,
                style = FlowType.small,
            )
        }
    }
}

/** "Not set up" — no selectable country for the session. */
@Composable
internal fun NotSetUpScreen(
    header: @Composable () -> Unit,
    onContact: () -> Unit,
) {
    // Uses the same blank-name rule as the notice above, which selects the generic body and button
    // text.
    val appName: String? = ThemeManager.appName?.takeUnless { it.isBlank() }
    // The single secondary button calls onContact, which DocumentSelectionScreen supplies as its
    // onExit.
    ProblemScreen(
        stringResource(R.string.didit_doc_not_set_up_title),
        appName?.let { stringResource(R.string.didit_doc_not_set_up_body, it) }
            ?: stringResource(R.string.didit_doc_not_set_up_body_generic),
        listOf(
            ProblemAction(
                text = appName?.let { stringResource(R.string.didit_signature_contact, it) }
                    ?: stringResource(R.string.didit_signature_contact_generic),
                style = ProblemActionStyle.SECONDARY,
                onClick = onContact,
            )
        ),
        header,
        {
            Icon(
                painter = painterResource(R.drawable.didit_ic_vf_info),
                contentDescription = null,
            )
        },
    )
}
