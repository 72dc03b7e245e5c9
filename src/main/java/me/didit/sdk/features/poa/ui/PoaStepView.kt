/*
 * Drives the proof-of-address step: it reads the session configuration and the coordinator's and
 * upload manager's flows, builds a page model and one of five view states, and routes user actions
 * back to the coordinator. A one-shot effect preselects a country. A geolocation effect may
 * replace a provisional pick. Upload status decides when the step completes. Locked PDFs go
 * through one password dialog, and serverAskedPassword decides whether confirming attaches the
 * password before choosing the file or retries the upload. The country picker, accepted-documents
 * sheet and pick-error dialog are layered over the content, each driven by local state.
 */
package me.didit.sdk.features.poa.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.DocumentCountrySelection
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaFailure
import me.didit.sdk.features.poa.PoaRules
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxSingleSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.VfFile
import me.didit.sdk.ui.components.rememberVfFilePicker
import java.util.Locale

/**
 * The step counter shows stepIndex + 1, so index 0 displays as step 1 of totalSteps; a null onBack
 * is passed through as onClose.
 */
@Composable
fun PoaStepView(
    coordinator: PoaCoordinator,
    totalSteps: Int,
    stepIndex: Int,
    onBack: (() -> Unit)? = null,
    onComplete: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploadManager = coordinator.uploadManager

    // Read once for the lifetime of this composition.
    val sessionData = remember { DiditSdk.sessionStepData }
    val allowed = sessionData?.poaDocumentsAllowed
    // Read on every recomposition, unlike sessionData; it sets the language names and the sort
    // order of the picker's country names.
    val locale = DiditSdk.sdkLocale

    val selectedCode by coordinator.selectedCountryCode.collectAsState()
    val selectedType by coordinator.selectedDocumentType.collectAsState()

    val chosenFile by coordinator.chosenFile.collectAsState()
    val uploadStatusState by uploadManager.uploadStatus.collectAsState()
    val failure by uploadManager.failure.collectAsState()
    val sent by uploadManager.sent.collectAsState()
    val needsPassword by uploadManager.needsPassword.collectAsState()
    val isIncorrectPassword by uploadManager.isIncorrectPassword.collectAsState()

    // Dialog / sheet state.
    var showCountryPicker by remember { mutableStateOf(false) }
    var showAcceptedSheet by remember { mutableStateOf(false) }
    var pickError by remember { mutableStateOf<String?>(null) }
    var lockedFile by remember { mutableStateOf<VfFile?>(null) }

    // True when the server asked for the password after sending: selects the "incorrect"
    // wording and clears the chosen file when the prompt is cancelled.
    var serverAskedPassword by remember { mutableStateOf(false) }

    // Recomputed only when allowed changes; a null config or null code list yields an empty list,
    // which makes the preselect effect skip.
    val countries = remember(allowed) { allowed?.allowedCountryCodes()?.let { Country.fromAllowedCodes(it) } ?: emptyList() }

    val cachedCountry by GeolocationManager.detectedCountry.collectAsState()

    // One-shot preselect: the session country, then the detected country, each only when it is
    // one of the allowed countries; otherwise the first allowed country. Without a session
    // country and with several candidates the pick stays provisional and may be upgraded later.
    var countryProvisional by remember { mutableStateOf(false) }
    var preselectedCountry by remember { mutableStateOf<Country?>(null) }
    LaunchedEffect(countries) {
        // Keyed on countries, so an existing coordinator selection is never overwritten, and
        // nothing is picked from an empty list.
        if (selectedCode != null || countries.isEmpty()) return@LaunchedEffect
        // countryExpected takes precedence over country, and either is dropped when it is not in
        // the allowed list.
        val sessionCountry =
            (sessionData?.countryExpected ?: sessionData?.country)
                ?.let(Country::from)?.takeIf { selected -> countries.any { it.code == selected.code } }
        val geoCountry =
            GeolocationManager.detectedCountry.value?.let(Country::fromAlpha2)?.takeIf { selected ->
                countries.any { it.code == selected.code }
            }
        val pick = sessionCountry ?: geoCountry ?: countries.first()
        // For example, with no session country and three allowed countries the pick is provisional
        // even if geolocation matched; with one allowed country there is nothing to upgrade, so it
        // is final.
        val provisional = sessionCountry == null && countries.size > 1
        countryProvisional = provisional
        preselectedCountry = pick
        coordinator.selectCountry(pick.code)
    }

    // Upgrades a provisional pick once a detected country arrives, unless a file is already
    // chosen or an upload is running.
    LaunchedEffect(cachedCountry) {
        // Skipped while a file is chosen or an upload runs, so the country is not switched under a
        // document already tied to the current one.
        if (chosenFile == null && !uploadStatusState.isLoading) {
            // A non-null result replaces both the picker's preselection and the coordinator's
            // country.
            DocumentCountrySelection.geoUpgrade(countryProvisional, cachedCountry, countries)?.let { g ->
                preselectedCountry = g
                coordinator.selectCountry(g.code)
            }
        }
    }

    // Move on once the upload succeeded or the backend advanced to the next step.
    LaunchedEffect(uploadStatusState) {
        // Success completes with the response and Advanced with the next step; loading and failure
        // states keep the screen in place.
        when (val s = uploadStatusState) {
            is UploadStatusState.Success -> coordinator.complete(s.response)
            is UploadStatusState.Advanced -> coordinator.complete(s.nextStep)
            else -> Unit
        }
    }

    // The server asked for a password: prompt for the chosen file, then reset the flag.
    LaunchedEffect(needsPassword) {
        // Resetting the flag lets a later server request flip it to true again and relaunch this
        // effect; if no file is chosen, lockedFile stays null and no prompt shows.
        if (needsPassword) {
            serverAskedPassword = true
            lockedFile = chosenFile
            uploadManager.resetPasswordState()
        }
    }

    // One launcher serves both the file picker and the camera capture.
    val picker = rememberVfFilePicker(
        onPicked = { file ->
            // A locked PDF without a password is prompted for one before it is chosen.
            if (file.locked && file.password == null) {
                // False here so that cancelling does not clear a file that was never chosen, and
                // confirming chooses it with the password.
                serverAskedPassword = false
                lockedFile = file
            } else {
                coordinator.choose(file)
            }
        },
        onError = { pickError = it }
    )

    val currentCode = selectedCode
    val currentCountry = currentCode?.let { Country.from(it) }
    // Empty without a country or config, which also leaves ageMonths and subtypesConfig empty.
    val docs = if (currentCode != null && allowed != null) allowed.enabledDocuments(currentCode) else emptyList()
    val effectiveCutoffMonths = PoaRules.cutoffMonths(allowed, currentCode, selectedType)
    // Null when no cutoff applies to the current country and type.
    val cutoffDate = effectiveCutoffMonths?.let { PoaRules.cutoffDate(it) }
    val languages = PoaRules.languageNames(sessionData?.poaLanguagesAllowed, locale)

    val page = PoaPage(
        currentCountry, countries.size > 1, docs, cutoffDate,
        languages, selectedType = selectedType,
        // Age window per document type.
        ageMonths = if (currentCode != null && allowed != null) {
            docs.associateWith { t -> allowed.ageMonths(t, currentCode) }
        } else {
            emptyMap()
        },
        subtypesConfig = if (currentCode != null && allowed != null) allowed.subtypesConfig(currentCode) else emptyMap()
    )

    val file = chosenFile
    val currentFailure = failure
    // Order matters: an upload in flight outranks any failure, Rejected shows even with no file,
    // NotReceived needs a file, a Message failure appears as text on the Chosen view, and
    // otherwise the bare page is shown.
    val view: PoaView = when {
        file != null && uploadStatusState.isLoading -> PoaView.Sending(page, file, sent)
        currentFailure is PoaFailure.Rejected -> PoaView.Rejected(page, currentFailure.rejection)
        file != null && currentFailure == PoaFailure.NotReceived -> PoaView.NotReceived(file)
        file != null -> PoaView.Chosen(page, file, (currentFailure as? PoaFailure.Message)?.text)
        else -> PoaView.Page(page)
    }

    PoaScreenContent(
        view = view,
        currentStep = stepIndex + 1,
        totalSteps = totalSteps,
        onClose = onBack,
        actions = PoaActions(
            changeCountry = { coordinator.clearFile(); showCountryPicker = true },
            showAccepted = { showAcceptedSheet = true },
            selectDocument = { coordinator.selectDocument(it) },
            takePhoto = picker.takePhoto,
            chooseFile = picker.chooseFile,
            send = {
                EventService.buttonClicked(
                    SessionEventComponent.PRIMARY_BUTTON, SessionEventStep.POA_SELECT_DOCUMENT_AND_COUNTRY, "Send",
                    mapOf("country_code" to (selectedCode ?: ""))
                )
                scope.launch { coordinator.send() }
            },
            resend = { scope.launch { coordinator.resend() } },
            chooseAnother = { coordinator.clearFile() }
        ),
        sample = {
            SandboxSingleSampleStrip(
                imageRes = R.drawable.didit_sandbox_sample_poa_utility_bill,
                labelResId = R.string.didit_sandbox_sample_poa_utility_bill,
                enabled = !uploadStatusState.isLoading && selectedType != null,
                onSampleSelected = {
                    val bytes = SandboxSampleLoader.loadJpegBytes(
                        context, R.drawable.didit_sandbox_sample_poa_utility_bill
                    ) ?: return@SandboxSingleSampleStrip
                    coordinator.choose(
                        VfFile(
                            data = bytes,
                            mimeType = "image/jpeg",
                            name = context.getString(R.string.didit_sandbox_sample_poa_utility_bill),
                            preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        )
                    )
                }
            )
        }
    )

    if (showCountryPicker) {
        // The full ISO country list merged with the allowed countries, deduplicated by code and
        // sorted by name; countries outside the allowed list are shown but can't be selected.
        val isoCountries = Locale.getISOCountries().mapNotNull { Country.fromAlpha2(it) }
        // Allowed countries are appended so they appear even if the ISO list lacks them;
        // distinctBy keeps the first entry per code, so the ISO entry wins on a match.
        val pickerCountries = (isoCountries + countries)
            .distinctBy { it.code }
            .sortedBy { it.name.lowercase(locale) }
        CountrySelectionModal(
            countries = pickerCountries,
            selectedCountry = currentCountry,
            preselectedCountry = preselectedCountry,
            onCountrySelected = { countryProvisional = false; coordinator.selectCountry(it.code) },
            onDismiss = { showCountryPicker = false },
            title = stringResource(R.string.didit_poa_address_country),
            isCountryEnabled = { it in countries },
            disabledLabel = stringResource(R.string.didit_poa_country_not_supported)
        )
    }

    // Without a country or config the flag can stay set while nothing is shown.
    if (showAcceptedSheet && currentCode != null && allowed != null) {
        PoaAcceptedSheet(
            types = page.types,
            ageMonths = { t -> allowed.ageMonths(t, currentCode) },
            subtypesConfig = allowed.subtypesConfig(currentCode),
            languages = page.languages,
            onDismiss = { showAcceptedSheet = false }
        )
    }

    pickError?.let {
        SdkAlertDialog(
            onDismissRequest = { pickError = null },
            confirmButton = { TextButton(onClick = { pickError = null }) { Text("OK") } },
            title = { Text("Error") },
            text = { Text(it) }
        )
    }

    // Password prompt for a locked PDF.
    lockedFile?.let { file ->
        val password = remember(file) { mutableStateOf("") }
        // Cancelling a server-requested prompt drops the chosen file; cancelling a picker prompt
        // only discards the locked file.
        val dismiss = {
            lockedFile = null
            if (serverAskedPassword) coordinator.clearFile()
            serverAskedPassword = false
        }
        SdkAlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(
                    onClick = {
                        lockedFile = null
                        if (serverAskedPassword) {
                            serverAskedPassword = false
                            // The flag is cleared before retrying, so a further server request
                            // sets it again through the needsPassword effect.
                            scope.launch { uploadManager.retryWithPassword(password.value) }
                        } else {
                            // On the picker path the file becomes chosen with its password, and
                            // nothing is uploaded until Send.
                            coordinator.choose(file.withPassword(password.value))
                        }
                    },
                    enabled = password.value.isNotEmpty(),
                ) { Text(stringResource(R.string.didit_pdf_password_confirm)) }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.didit_pdf_password_cancel)) } },
            title = { Text(stringResource(R.string.didit_pdf_password_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The "incorrect" wording appears only when the server asked and the manager
                    // reports the previous password was wrong.
                    Text(
                        stringResource(
                            if (serverAskedPassword && isIncorrectPassword) R.string.didit_pdf_password_incorrect
                            else R.string.didit_pdf_password_subtitle
                        )
                    )
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.didit_pdf_password_placeholder)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            },
        )
    }
}
