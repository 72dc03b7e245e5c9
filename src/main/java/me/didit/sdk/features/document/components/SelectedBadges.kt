/*
 * Draws read-only summary badges for what the user has already picked: an uppercased caption above
 * a rounded, filled pill holding a 24dp icon and a value text. One private composable builds that
 * layout. Three public composables fill it for a country, an identity document type and a
 * proof-of-address document type, taking their captions and names from string resources. The
 * caller's modifier reaches the outer column, and colours, corner radius and spacing come from
 * ThemeManager and DiditDimensions.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The column fills the height it is given, and the pill's weight(1f) takes whatever height is left
 * below the caption and spacer. Badges laid out at the same height therefore show pills of equal
 * height.
 */
@Composable
private fun SelectedInfoBadge(
    label: String,
    value: String,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Kotlin's uppercase() ignores the device locale, so the caption is uppercased the same
        // way whatever the language of the resource string.
        Text(
            text = label.uppercase(),
            color = ThemeManager.surface1,
            style = DiditTypography.smallCaption
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXS))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(ThemeManager.radiusButton))
                .background(ThemeManager.surface2)
                .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            icon()
            Spacer(modifier = Modifier.size(DiditDimensions.spacingMD))
            // weight(1f) gives the value the width left over after the icon and spacer, so a long
            // name wraps inside the pill rather than pushing past its edge.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = ThemeManager.pillText,
                style = DiditTypography.bodyMedium
            )
        }
    }
}

@Composable
fun SelectedCountryBadge(
    country: Country,
    modifier: Modifier = Modifier
) {
    // The value is the country's name field as it is, not a string resource, and the flag is
    // loaded from the country code.
    SelectedInfoBadge(
        label = stringResource(id = R.string.didit_document_country_label),
        value = country.name,
        icon = {
            RemoteFlagView(
                countryCode = country.code,
                modifier = Modifier.size(24.dp)
            )
        },
        modifier = modifier
    )
}

@Composable
fun SelectedDocumentBadge(
    documentType: DocumentType,
    text: String? = null,
    modifier: Modifier = Modifier
) {
    // Only a null text falls back to the type's resource name; any non-null text, even an empty
    // one, is shown instead. The icon has no content description because the value text already
    // names the type.
    SelectedInfoBadge(
        label = stringResource(id = R.string.didit_document_type_label),
        value = text ?: stringResource(id = documentType.stringResId),
        icon = {
            Icon(
                painter = painterResource(id = documentType.iconResId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.pillText
            )
        },
        modifier = modifier
    )
}

/**
 * Unlike the identity-document badge, this one takes no override text and always shows the type's
 * resource display name.
 */
@Composable
fun SelectedPoaDocumentBadge(
    documentType: POADocumentType,
    modifier: Modifier = Modifier
) {
    SelectedInfoBadge(
        label = stringResource(id = R.string.didit_document_type_label),
        value = stringResource(id = documentType.displayNameResId),
        icon = {
            Icon(
                painter = painterResource(id = documentType.iconResId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.pillText
            )
        },
        modifier = modifier
    )
}
