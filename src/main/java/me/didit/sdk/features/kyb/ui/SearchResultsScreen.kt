/*
 * Shows the company matches for a KYB search and lets the user pick one to submit. Every value
 * shown comes from the coordinator's state flows, collected here, except the picked company, which
 * is kept in local Compose state. While the response is not resolved, a keyed effect polls the
 * coordinator every three seconds, and the progress row stays visible. Button and link taps call
 * coordinator functions, which run in a coroutine scope tied to this composition. Those functions
 * either search again, go back, open manual entry or submit the picked company.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen
import me.didit.sdk.features.kyb.components.CompanyCard
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Search results screen showing company matches with polling.
 */
@Composable
internal fun SearchResultsScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // Coroutines launched in this scope are cancelled when the screen leaves composition, so a
    // pending search or selection call stops with it.
    val scope = rememberCoroutineScope()
    val searchResponse by coordinator.searchResponse.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val searchCountry by coordinator.searchCountry.collectAsState()
    val searchCompanyName by coordinator.searchCompanyName.collectAsState()
    val searchRegistrationNumber by coordinator.searchRegistrationNumber.collectAsState()
    // Blank identifiers are dropped before joining. For example, name "  Acme " with number ""
    // gives "Acme", while both filled gives "Acme · 12345".
    val searchedIdentifiersDisplay = listOf(searchCompanyName.trim(), searchRegistrationNumber.trim())
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

    // The pick survives recomposition but starts again as null each time the screen enters
    // composition. It is not cleared when the result list changes.
    var selectedCompany by remember { mutableStateOf<KybCompanySearchResult?>(null) }

    // A null response counts as no matches. While unresolved, this renders an empty list next to
    // the progress row rather than the empty-state card.
    val selectableCompanies = searchResponse?.selectableCompanies ?: emptyList()

    // A null response or a null flag counts as unresolved, so polling and the spinner start right
    // away on a fresh screen.
    val searchResolved = searchResponse?.searchResolved == true

    // LaunchedEffect restarts on recomposition if searchResolved changes.
    LaunchedEffect(searchResolved) {
        // When resolved, the effect does nothing. If the key flips, Compose cancels this coroutine
        // mid-delay and restarts the block with the new value.
        if (!searchResolved) {
            // Poll every 3s until pollSearchStatus returns a resolved result.
            // First poll fires after 3 seconds.
            delay(3000)
            // The loop ends only on a response with searchResolved true; a null poll result just
            // waits and polls again. Leaving composition cancels it.
            while (true) {
                val resp = coordinator.pollSearchStatus()
                if (resp?.searchResolved == true) break
                delay(3000)
            }
        }
    }

    ScreenContainer(Modifier.fillMaxSize(), DiditDimensions.spacingXL) {

        // Header
        FeatureStepsHeader(
            step = currentStep,
            totalSteps = totalSteps,
            onBack = { coordinator.goBackToSearch() },
            onClose = onClose
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        // Title
        Text(
            text = stringResource(R.string.didit_kyb_results_title),
            style = FlowType.title,
            color = ThemeManager.primary
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Subtitle with the searched identifiers
        Text(
            text = stringResource(
                R.string.didit_kyb_results_description,
                searchedIdentifiersDisplay
            ),
            style = FlowType.lede,
            color = ThemeManager.secondary
        )

        // Show "Searched by Registration Number" hint
        val isSearchedByRegistrationNumber =
            searchResponse?.searchedBy == "registration_number" &&
            searchRegistrationNumber.trim().length >= 3
        // Both the server's searched_by value and at least three trimmed characters are needed. A
        // server reply of registration_number for input "12" keeps this hint hidden.
        if (isSearchedByRegistrationNumber) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.didit_kyb_results_searched_by_registration_number),
                style = DiditTypography.smallCaption,
                color = ThemeManager.surface1
            )
            Text(
                text = stringResource(R.string.didit_kyb_results_search_as_company_name),
                style = DiditTypography.smallCaption.copy(textDecoration = TextDecoration.Underline),
                color = ThemeManager.accentText,
                modifier = Modifier.clickable(enabled = !isLoading) {
                    // The link is disabled while loading, so a tap can't start a second search on
                    // top of one in flight.
                    scope.launch { coordinator.searchSavedRegistrationNumberAsCompanyName() }
                }
            )
        }
        // This hint depends only on resolution, not on the list. Matches found so far appear with
        // the spinner still showing.
        if (!searchResolved) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.alpha(0.8f)) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = ThemeManager.surface1,
                    strokeWidth = 1.5.dp
                )
                Text(
                    text = stringResource(R.string.didit_kyb_results_still_searching),
                    color = ThemeManager.surface1,
                    fontSize = 11.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

        // The card appears only once the search is resolved with nothing selectable. Empty and
        // unresolved falls to the else branch instead.
        if (selectableCompanies.isEmpty() && searchResolved) {
            // Empty state
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(DiditDimensions.spacingLG),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.didit_kyb_results_empty),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(R.string.didit_kyb_results_empty_description),
                    style = FlowType.lede,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center
                )
            }
            // The weighted spacer takes the same share of height as the list in the other branch,
            // so the footer stays in the same place in both states.
            Spacer(modifier = Modifier.weight(1f))
        } else {
            // Company list
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
            ) {
                // Selection is matched by kybResponseId, not by object equality, so a refreshed
                // result with the same id stays highlighted.
                items(selectableCompanies) { company ->
                    val isSelected = selectedCompany?.kybResponseId == company.kybResponseId
                    CompanyCard(
                        company = company,
                        isSelected = isSelected,
                        onClick = { selectedCompany = company },
                        countryCode = searchCountry
                    )
                }
            }
        }

        // Error message
        if (errorMessage != null) {
            // The text is shown in a fixed red instead of a theme color, and it appears as long as
            // the coordinator holds a message.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = errorMessage ?: "",
                style = DiditTypography.smallCaption,
                color = Color(0xFFE53E3E)
            )
        }

        // "Didn't find" prompt with a manual entry link, centered and wrapping over lines
        DiditFlowRow(
            modifier = Modifier.fillMaxWidth(),
            verticalSpacing = 2.dp,
            centered = true
        ) {
            Text(
                text = "${stringResource(R.string.didit_kyb_results_didnt_find)} ",
                fontSize = 14.sp,
                color = ThemeManager.surface1
            )
            Text(
                text = stringResource(R.string.didit_kyb_results_manual_entry),
                fontSize = 14.sp,
                color = ThemeManager.accentText,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable {
                    // Navigation is a plain call with no loading check, so this link works even
                    // while a search or submit is running.
                    coordinator.navigateTo(KybScreen.MANUAL_ENTRY)
                }
            )
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // Check button
        PrimaryButton(
            text = stringResource(R.string.didit_kyb_results_check_button),
            onClick = {
                selectedCompany?.let { company ->
                    scope.launch {
                        // This submits the company object stored when its card was tapped, which
                        // may be an older copy than the one in the current list.
                        coordinator.selectCompany(company)
                    }
                }
            },
            enabled = selectedCompany != null && !isLoading,
            loading = isLoading,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // The attribution is the last element; only the small spacer below it follows.
        PoweredByView(
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }
}
