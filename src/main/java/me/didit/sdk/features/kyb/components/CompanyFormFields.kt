package me.didit.sdk.features.kyb.components

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.models.kyb.KybFieldsConfig
import me.didit.sdk.models.kyb.isEuVatCountry
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Stable iteration order for field validation; the first key in this list
 * that has an error is reported by [firstErrorField].
 */
internal val VALIDATION_FIELD_ORDER = listOf(
    "companyName", "alternativeNames", "companyType",
    "natureOfBusiness", "countryCode", "region",
    "registrationNumber", "taxNumber", "vatNumber",
    "incorporationDate", "legalEntityIdentifier", "locationOfRegistration",
    "legalAddress", "registeredCapitalAmount", "registeredCapitalCurrency",
    "website", "email", "phoneNationalNumber", "controlScheme",
)

/** Returns the first field key (matching [CompanyFormState]) with an error, or null. */
internal fun firstErrorField(errors: Map<String, String>): String? =
    VALIDATION_FIELD_ORDER.firstOrNull { it in errors }

/**
 * Every field starts empty except the phone calling code, which defaults to "1". Property names
 * are the error-map keys.
 */
internal data class CompanyFormState(
    val companyName: String = "",
    val alternativeNames: String = "",
    val registrationNumber: String = "",
    val incorporationDate: String = "",
    val taxNumber: String = "",
    val vatNumber: String = "",
    val legalAddress: String = "",
    val companyType: String = "",
    val natureOfBusiness: String = "",
    val registeredCapitalAmount: String = "",
    val registeredCapitalCurrency: String = "",
    val website: String = "",
    val email: String = "",
    val phoneCountryCallingCode: String = "1",
    val phoneNationalNumber: String = "",
    val legalEntityIdentifier: String = "",
    val locationOfRegistration: String = "",
    val controlScheme: String = "",
    val countryCode: String = "",
    val region: String = "",
)

/** Form-key (matches [CompanyFormState]) → API config-key, plus a label and a string-extractor. */
private data class ConfigurableField(
    val formKey: String,
    val configKey: String,
    val label: Int,
    val value: (CompanyFormState) -> String,
)

/**
 * Each formKey must appear in VALIDATION_FIELD_ORDER or firstErrorField will not report its error.
 * Each configKey must match the keys KybFieldsConfig uses for isRequired and isShown.
 */
private val CONFIGURABLE_FORM_FIELDS: List<ConfigurableField> = listOf(
    ConfigurableField("alternativeNames", "alternative_names", R.string.didit_kyb_field_alternative_names) { it.alternativeNames },
    ConfigurableField("registrationNumber", "registration_number", R.string.didit_kyb_field_registration_number) { it.registrationNumber },
    ConfigurableField("taxNumber", "tax_number", R.string.didit_kyb_field_tax_number) { it.taxNumber },
    ConfigurableField("companyType", "company_type", R.string.didit_kyb_field_company_type) { it.companyType },
    ConfigurableField("incorporationDate", "incorporation_date", R.string.didit_kyb_field_incorporation_date) { it.incorporationDate },
    ConfigurableField("legalEntityIdentifier", "legal_entity_identifier", R.string.didit_kyb_field_legal_entity_identifier) { it.legalEntityIdentifier },
    ConfigurableField("locationOfRegistration", "location_of_registration", R.string.didit_kyb_field_location_of_registration) { it.locationOfRegistration },
    ConfigurableField("legalAddress", "legal_address", R.string.didit_kyb_field_legal_address) { it.legalAddress },
    ConfigurableField("natureOfBusiness", "nature_of_business", R.string.didit_kyb_field_nature_of_business) { it.natureOfBusiness },
    ConfigurableField("registeredCapitalAmount", "registered_capital_amount", R.string.didit_kyb_field_capital_amount) { it.registeredCapitalAmount },
    ConfigurableField("registeredCapitalCurrency", "registered_capital_currency", R.string.didit_kyb_field_capital_currency) { it.registeredCapitalCurrency },
    ConfigurableField("website", "website", R.string.didit_kyb_field_website) { it.website },
    ConfigurableField("email", "email", R.string.didit_kyb_field_email) { it.email },
    ConfigurableField("phoneNationalNumber", "phone", R.string.didit_kyb_field_phone) { it.phoneNationalNumber },
    ConfigurableField("controlScheme", "control_scheme", R.string.didit_kyb_field_control_scheme) { it.controlScheme },
)

private val COMMON_CURRENCIES = listOf(
    "USD", "EUR", "GBP", "CHF", "JPY", "CNY", "CAD", "AUD",
    "SGD", "HKD", "SEK", "NOK", "DKK", "NZD", "ZAR", "BRL",
    "MXN", "INR", "KRW", "AED",
)

/**
 * Validates [values] against [fieldsConfig] and returns a map of `fieldKey → errorMessage`.
 *
 * Configurable fields marked required by [KybFieldsConfig.isRequired] are rejected when blank.
 * The email, when shown and non-empty, is checked against the e-mail address pattern.
 *
 * Country-specific rules:
 *   - VAT (`vat_number` configKey) is only required when configured so and the country
 *     is in the EU VAT list
 *   - Region is only required when the country is the US
 */
internal fun validateCompanyData(
    values: CompanyFormState,
    requiredMsg: (Int) -> String,
    invalidEmailMsg: String,
    fieldsConfig: KybFieldsConfig = KybFieldsConfig.DEFAULT,
): Map<String, String> {
    // Keys are CompanyFormState property names. An empty map means the form is valid.
    val errors = mutableMapOf<String, String>()

    // Always-required core fields
    if (values.companyName.isBlank()) {
        errors["companyName"] = requiredMsg(R.string.didit_kyb_field_company_name)
    }
    // Company name and country are required regardless of fieldsConfig.
    if (values.countryCode.isBlank()) {
        errors["countryCode"] = requiredMsg(R.string.didit_kyb_field_country)
    }

    // Region is required only for the US
    if (values.countryCode.isUSCountry() && values.region.isBlank()) {
        // Blank region is allowed for every country except the US.
        errors["region"] = requiredMsg(R.string.didit_kyb_field_region)
    }

    // Configurable fields: required when fieldsConfig.isRequired(configKey) == true
    CONFIGURABLE_FORM_FIELDS.forEach { field ->
        if (fieldsConfig.isRequired(field.configKey) && field.value(values).isBlank()) {
            // Formkeys are unique in the list, so each field gets at most one required-message
            // here.
            errors[field.formKey] = requiredMsg(field.label)
        }
    }

    // VAT — required only for EU countries and only when configured as required
    val vatRequiredByField = fieldsConfig.isRequired("vat_number")
    // VAT is checked outside the configurable-field loop because "vat_number" is not in
    // CONFIGURABLE_FORM_FIELDS. It is required only when the config requires it and the country is
    // in the EU VAT list, so outside the EU a blank VAT never fails.
    if (vatRequiredByField && values.countryCode.isEuVatCountry() && values.vatNumber.isBlank()) {
        errors["vatNumber"] = requiredMsg(R.string.didit_kyb_field_vat_number)
    }

    // Email format
    val emailText = values.email.trim()
    // Only a non-blank, shown email is format-checked. Blank-but-required is handled by the loop
    // above, so the two errors never compete for the "email" key.
    if (fieldsConfig.isShown("email") && emailText.isNotEmpty()) {
        if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            errors["email"] = invalidEmailMsg
        }
    }

    return errors
}

/**
 * Build the [KybCompanyData] payload from the in-memory state.
 *
 * Each configurable field is gated on `fieldsConfig.isShown(configKey)` so toggling
 * `show == false` strips it from the API payload even if the user typed a
 * value. Required fields stay enforced by [validateCompanyData].
 */
internal fun buildCompanyData(
    values: CompanyFormState,
    fieldsConfig: KybFieldsConfig = KybFieldsConfig.DEFAULT,
): KybCompanyData {
    // Non-digits are stripped from the national number and "+" plus the calling code is prepended.
    // For example, code "1" and "(555) 123-4567" give "+15551234567". A blank number or a hidden
    // "phone" field yields null. The calling code itself is not cleaned.
    val phone = values.phoneNationalNumber
        .takeIf { it.isNotBlank() && fieldsConfig.isShown("phone") }
        ?.let { "+${values.phoneCountryCallingCode}${it.replace(Regex("[^0-9]"), "")}" }

    // countryCode is sent untrimmed and region is not gated by isShown. vatNumber becomes null
    // outside the EU even when shown and filled. A capital amount that doesn't parse as a Double,
    // such as "1,000", is sent as null without an error.
    return KybCompanyData(
        name = values.companyName.trim(),
        registrationNumber = values.registrationNumber.buildIfShown(fieldsConfig, "registration_number"),
        countryCode = values.countryCode,
        region = values.region.trim().takeIf { it.isNotBlank() },
        incorporationDate = values.incorporationDate.buildIfShown(fieldsConfig, "incorporation_date"),
        taxNumber = values.taxNumber.buildIfShown(fieldsConfig, "tax_number"),
        vatNumber = values.vatNumber.buildIfShown(fieldsConfig, "vat_number")
            .takeIf { values.countryCode.isEuVatCountry() }, // VAT sent only for EU countries
        legalAddress = values.legalAddress.buildIfShown(fieldsConfig, "legal_address"),
        companyType = values.companyType.buildIfShown(fieldsConfig, "company_type"),
        alternativeNames = values.alternativeNames.buildIfShown(fieldsConfig, "alternative_names"),
        natureOfBusiness = values.natureOfBusiness.buildIfShown(fieldsConfig, "nature_of_business"),
        registeredCapitalAmount = values.registeredCapitalAmount.buildIfShown(fieldsConfig, "registered_capital_amount")?.toDoubleOrNull(),
        registeredCapitalCurrency = values.registeredCapitalCurrency.buildIfShown(fieldsConfig, "registered_capital_currency"),
        website = values.website.buildIfShown(fieldsConfig, "website"),
        email = values.email.buildIfShown(fieldsConfig, "email"),
        phone = phone,
        legalEntityIdentifier = values.legalEntityIdentifier.buildIfShown(fieldsConfig, "legal_entity_identifier"),
        locationOfRegistration = values.locationOfRegistration.buildIfShown(fieldsConfig, "location_of_registration"),
        controlScheme = values.controlScheme.buildIfShown(fieldsConfig, "control_scheme"),
    )
}

/**
 * Whitespace-only input and any value of a hidden field both become null, so neither reaches the
 * payload.
 */
private fun String.buildIfShown(config: KybFieldsConfig, key: String): String? =
    trim().takeIf { it.isNotBlank() && config.isShown(key) }

// ── Picker row (read-only field that opens a dropdown) ───────────────────────

@Composable
private fun PickerRow(text: String, enabled: Boolean, onClick: () -> Unit) {
    // clickable comes after clip so its press indication stays inside the rounded shape. It comes
    // before padding so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets long text take the remaining width without pushing the arrow out of the
        // row.
        Text(
            text = text,
            color = ThemeManager.pillText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        // The arrow is decorative; the text carries the meaning, so it has no content description.
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier.size(20.dp),
        )
    }
}
