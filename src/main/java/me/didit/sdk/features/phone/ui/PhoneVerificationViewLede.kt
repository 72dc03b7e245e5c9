package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.contact.ContactLede

/** Pre-send lede telling the user how many digits the code has. */
@Composable
internal fun PhoneVerificationViewLede(codeSize: Int) {
    // codeSize is the format argument that fills the digit count in the lede string.
    ContactLede(stringResource(R.string.didit_contact_code_lede, codeSize))
}
