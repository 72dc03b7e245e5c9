package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.ui.components.VfChip

/** Header chips of the upload step: country, single document type and cutoff date. */
@Composable
private fun PoaUploadChips(page: PoaPage) {
    page.country?.let { VfChip(it.name) }
    // Shown only when a single type is offered; each chip is skipped when its value is null.
    page.singleType?.let { VfChip(stringResource(it.displayNameResId)) }
    formattedCutoff(page)?.let { VfChip(it) }
}
