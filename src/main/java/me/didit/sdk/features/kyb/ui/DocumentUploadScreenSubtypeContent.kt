/*
 * Builds the entry for one accepted document subtype from a localized label and a description
 * assembled from up to two optional parts.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.kyb.components.documentSubtypeLabel
import me.didit.sdk.features.kyb.components.documentValidityLabel
import me.didit.sdk.models.kyb.KybAcceptedDocumentSubtype
import me.didit.sdk.ui.components.VfRow

// Row describing one accepted document subtype: its label, validity and owner-listing requirement.
@Composable
internal fun DocumentUploadScreenSubtypeContent(
    subtype: KybAcceptedDocumentSubtype,
    companyCountryCode: String?,
    context: Context
) {
    // Comparing against true treats both false and null as not required, so the owner note is
    // omitted when the flag is absent.
    val s: String? = if (subtype.mustListOwners == true) {
        stringResource(R.string.didit_kyb_documents_must_list_owners)
    } else {
        null
    }
    // listOfNotNull drops any null part and joinToString puts a spaced middle dot between what
    // remains: validity "A" plus the owner note "B" gives "A · B", a lone part has no separator,
    // and no parts give an empty description.
    VfRow(
        title = documentSubtypeLabel(subtype.subtype, companyCountryCode),
        description = listOfNotNull(documentValidityLabel(context, subtype.maxAgeDays), s).joinToString(" \u00B7 "),
        icon = R.drawable.didit_ic_vf_file_text
    )
}
