/*
 * Shows a "not in registry" hint and a tappable link that starts manual company entry instead of a
 * registry search. The link hides the keyboard and clears focus. It then builds one search country
 * code from the chosen country and US state, and hands that code, the company name and the
 * registration number to the coordinator. Taps are ignored while loading.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import kotlin.reflect.KProperty0
import me.didit.sdk.models.Country
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * Inputs arrive as KProperty0 references rather than values, so each one is read through
 * delegation only when the link is tapped. The tap therefore sees the latest screen state.
 */
@Composable
private fun EnterCompanyManuallyOptions(
    isLoading: State<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    coordinator: KybCoordinator,
    selectedCountry: KProperty0<Country?>,
    selectedUsState: KProperty0<String>,
    companyName: KProperty0<String>,
    registrationNumber: KProperty0<String>,
) {
    Text(
        text = stringResource(R.string.didit_kyb_search_not_in_registry),
        style = FlowType.small,
        color = FlowColors.current.textSubtle,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    // When no country is selected, an empty alpha-2 code goes to buildSearchCountryCode. The name
    // and number are passed untrimmed, unlike in searchCompanyFromScreen.
    Text(
        text = stringResource(R.string.didit_kyb_search_enter_yourself),
        style = FlowType.rowText,
        color = FlowColors.current.accent,
        modifier = Modifier
            .clickable(
                enabled = !isLoading.value,
                onClick = {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    // The screen's state delegates are read at click time.
                    val country by selectedCountry
                    val usStateCode by selectedUsState
                    val companyNameValue by companyName
                    val registrationNumberValue by registrationNumber
                    coordinator.enterCompanyManually(
                        countryCode = buildSearchCountryCode(
                            countryAlpha2Code = country?.alpha2Code.orEmpty(),
                            usStateCode = usStateCode,
                        ),
                        companyName = companyNameValue,
                        registrationNumber = registrationNumberValue,
                    )
                },
            )
            .padding(vertical = 8.dp),
    )
}
