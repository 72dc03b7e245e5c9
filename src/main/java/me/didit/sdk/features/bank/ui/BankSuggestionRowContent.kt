/*
 * A composable callable that renders InstitutionRow for one suggested bank, passing the shared
 * state and actions through unchanged.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.bank.BankInstitution
import me.didit.sdk.features.bank.BankState

internal class BankSuggestionRowContent(
    private val state: BankState,
    private val bank: BankInstitution,
    private val actions: BankActions,
) {
    @Composable
    operator fun invoke() = InstitutionRow(state, bank, actions)
}
