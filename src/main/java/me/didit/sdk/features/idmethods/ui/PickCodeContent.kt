/*
 * Lays out the pick-your-code step inside a caller's column: a heading naming the provider, the
 * country row, the code when there is one, three numbered instructions, and a centered status
 * line. The status line switches on wallet.failed between an error note with the alert icon and a
 * live waiting line; nothing else here reads the wallet.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import me.didit.sdk.R
import me.didit.sdk.features.idmethods.InAppWallet
import me.didit.sdk.models.session.WalletProvider
import me.didit.sdk.ui.components.LiveLine
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepNote

// Pick-your-code step: the code to type, the numbered instructions, and either the waiting
// line or the error note when the wallet failed.

internal class PickCodeContent(
    private val provider: WalletProvider,
    private val countryRow: IdMethodCountryRow?,
    /** The code to type; null when there is none to show. */
    private val code: String?,
    private val wallet: InAppWallet,
) {
    @Composable operator fun invoke(scope: ColumnScope) {
        StepHead(stringResource(R.string.didit_idm_sid_pick_title, provider.name), null)
        MethodCountryRow(countryRow)
        // The large code display appears only when a code exists.
        code?.let { PickCode(it) }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            NumberedRow(1, stringResource(R.string.didit_idm_sid_step_open, provider.name), stringResource(R.string.didit_idm_sid_step_open_detail))
            // With no code, an empty string is formatted into step 2, so the instruction still
            // renders, just without a code in it.
            NumberedRow(2, stringResource(R.string.didit_idm_sid_step_pick, code ?: ""), stringResource(R.string.didit_idm_sid_step_pick_detail))
            NumberedRow(3, stringResource(R.string.didit_idm_sid_step_pin), stringResource(R.string.didit_idm_sid_step_pin_detail))
        }
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Only one of the two lines shows at a time, centered across the full width; when the
            // wallet has failed, a danger-toned note naming the provider takes the place of the
            // waiting indicator.
            if (wallet.failed) {
                StepNote(stringResource(R.string.didit_idm_direct_error, provider.name), R.drawable.didit_ic_vf_alert, ProblemTone.DANGER, true)
            } else {
                LiveLine(stringResource(R.string.didit_idm_waiting_title, provider.name))
            }
        }
    }
}
