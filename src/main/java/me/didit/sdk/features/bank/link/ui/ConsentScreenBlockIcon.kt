/*
 * Draws a consent block's row icon by mapping the block's id through consentIcon into BankRowIcon.
 */
package me.didit.sdk.features.bank.link.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.bank.link.LinkConsentBlock
import me.didit.sdk.features.bank.ui.BankRowIcon

@Composable
private fun BlockIcon(block: LinkConsentBlock) {
    BankRowIcon(consentIcon(block.id))
}
