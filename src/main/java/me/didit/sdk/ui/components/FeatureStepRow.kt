/*
 * Shows one verification feature as a row with an icon and a label, both coloured primary when
 * selected and surface1 otherwise. The two private mappings turn each FeatureType into a drawable
 * and a localized string. FeatureStepRow calls both. Both `when` blocks have no else branch, so
 * every FeatureType constant must appear in each of them or the code will not compile.
 */
package me.didit.sdk.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The `large` flag switches spacing, icon size and font size together, so the two variants keep
 * their proportions; with the defaults the row is small and unselected.
 */
@Composable
fun FeatureStepRow(
    feature: FeatureType,
    selected: Boolean = false,
    large: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The icon and the text share one colour, so selection changes both together.
    val tint = if (selected) ThemeManager.primary else ThemeManager.surface1
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (large) DiditDimensions.spacingMD else DiditDimensions.spacingSM)
    ) {
        // A null contentDescription makes the icon decorative for accessibility services; the text
        // label next to it carries the meaning.
        Icon(
            painter = painterResource(feature.iconResId()),
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(if (large) DiditDimensions.iconLarge else DiditDimensions.iconMedium)
        )
        // copy() keeps the stepTitle style's other attributes and changes only the size: 16sp when
        // large, 14sp otherwise.
        Text(
            text = feature.localizedLabel(),
            style = if (large) DiditTypography.stepTitle.copy(fontSize = 16.sp) else DiditTypography.stepTitle.copy(fontSize = 14.sp),
            color = tint
        )
    }
}

/**
 * Several constants share one drawable: FACE with LIVENESS, PHONE with PHONE_VERIFICATION, EMAIL
 * with EMAIL_VERIFICATION, and the three business constants with the kyb icon.
 */
@DrawableRes
private fun FeatureType.iconResId(): Int = when (this) {
    FeatureType.ID_VERIFICATION -> R.drawable.didit_ic_feature_id_verification
    FeatureType.NFC -> R.drawable.didit_ic_feature_nfc
    FeatureType.FACE,
    FeatureType.LIVENESS -> R.drawable.didit_ic_feature_liveness
    FeatureType.FACE_MATCH -> R.drawable.didit_ic_feature_face_match
    FeatureType.AGE_ESTIMATION -> R.drawable.didit_ic_feature_age_estimation
    FeatureType.PHONE,
    FeatureType.PHONE_VERIFICATION -> R.drawable.didit_ic_feature_phone
    FeatureType.EMAIL,
    FeatureType.EMAIL_VERIFICATION -> R.drawable.didit_ic_feature_email
    FeatureType.PROOF_OF_ADDRESS -> R.drawable.didit_ic_feature_poa
    // DOCUMENT_AI uses the same drawable as KYB_DOCUMENTS below.
    FeatureType.DOCUMENT_AI -> R.drawable.didit_ic_feature_kyb_documents
    FeatureType.QUESTIONNAIRE -> R.drawable.didit_ic_feature_questionnaire
    FeatureType.GEOLOCATION -> R.drawable.didit_ic_feature_location
    FeatureType.BANK_VERIFICATION -> R.drawable.didit_ic_feature_bank
    FeatureType.SIGNATURE -> R.drawable.didit_ic_feature_signature
    FeatureType.BUSINESS_VERIFICATION,
    FeatureType.KYB_REGISTRY,
    FeatureType.KYB_COMPANY_AML -> R.drawable.didit_ic_feature_kyb
    FeatureType.KYB_DOCUMENTS -> R.drawable.didit_ic_feature_kyb_documents
    FeatureType.KYB_KEY_PEOPLE -> R.drawable.didit_ic_feature_kyb_key_people
    // UNKNOWN gets the generic additional-verification icon rather than failing.
    FeatureType.UNKNOWN -> R.drawable.didit_ic_feature_additional_verification
    FeatureType.AML -> R.drawable.didit_ic_feature_aml
    FeatureType.IP_ANALYSIS -> R.drawable.didit_ic_feature_ip
    FeatureType.DATABASE_VALIDATION -> R.drawable.didit_ic_feature_data
}

@Composable
fun FeatureType.localizedLabel(): String = when (this) {
    FeatureType.ID_VERIFICATION -> stringResource(R.string.didit_feature_id_verification)
    FeatureType.NFC -> stringResource(R.string.didit_feature_nfc)
    FeatureType.FACE,
    FeatureType.LIVENESS -> stringResource(R.string.didit_feature_face_verification)
    FeatureType.FACE_MATCH -> stringResource(R.string.didit_feature_face_match)
    FeatureType.AGE_ESTIMATION -> stringResource(R.string.didit_feature_age_estimation)
    FeatureType.PHONE,
    FeatureType.PHONE_VERIFICATION -> stringResource(R.string.didit_feature_phone_verification)
    FeatureType.EMAIL,
    FeatureType.EMAIL_VERIFICATION -> stringResource(R.string.didit_feature_email_verification)
    FeatureType.PROOF_OF_ADDRESS -> stringResource(R.string.didit_feature_proof_of_address)
    FeatureType.DOCUMENT_AI -> stringResource(R.string.didit_feature_documents)
    FeatureType.QUESTIONNAIRE -> stringResource(R.string.didit_feature_questionnaire)
    FeatureType.GEOLOCATION -> stringResource(R.string.didit_feature_location)
    FeatureType.BANK_VERIFICATION -> stringResource(R.string.didit_feature_bank_verification)
    FeatureType.SIGNATURE -> stringResource(R.string.didit_feature_signature)
    // BUSINESS_VERIFICATION has its own label, although it shares an icon with KYB_REGISTRY and
    // KYB_COMPANY_AML.
    FeatureType.BUSINESS_VERIFICATION -> stringResource(R.string.didit_kyb_feature_label)
    FeatureType.KYB_REGISTRY,
    FeatureType.KYB_COMPANY_AML -> stringResource(R.string.didit_kyb_feature_company_data)
    FeatureType.KYB_DOCUMENTS -> stringResource(R.string.didit_kyb_feature_company_documents)
    FeatureType.KYB_KEY_PEOPLE -> stringResource(R.string.didit_kyb_feature_associated_parties)
    FeatureType.UNKNOWN -> stringResource(R.string.didit_feature_additional_verification)
    // These three constants have no string resource and show the type's own value, so their text
    // is not translated.
    FeatureType.AML,
    FeatureType.IP_ANALYSIS,
    FeatureType.DATABASE_VALIDATION -> value
}
