/*
 * Renders a configurable company-details form in Compose, checks it, and turns it into the
 * KybCompanyData payload. The form's state lives with the caller: CompanyFormFields draws from
 * CompanyFormState and reports each edit as a new copy through onStateChange, clearing that
 * field's error through onClearError. Locally it keeps only menu-open flags, the Other
 * company-type flag and a per-country cache of loaded company types. validateCompanyData and
 * buildCompanyData both apply the KybFieldsConfig show and required rules, plus the EU-only VAT
 * rule and the US-only region rule. Errors use the same camelCase keys that the UI uses for
 * FieldError, error colors and the positions map, and firstErrorField picks the earliest such key.
 */
package me.didit.sdk.features.kyb.components

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.KybCompanyTypeOption
import me.didit.sdk.features.kyb.KybCompanyTypeSelection
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.features.kyb.kybCompanyTypeSelection
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.models.kyb.KybFieldsConfig
import me.didit.sdk.models.kyb.isEuVatCountry
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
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
 * Each entry pairs the camelCase form key used for errors and positions with the snake_case key
 * looked up in KybFieldsConfig. It also holds the label resource passed to the required message
 * and a getter for the field's text. validateCompanyData loops over this list for its required
 * checks, so a text field added here gets the required rule. The phone entry maps form key
 * phoneNationalNumber to config key phone. Company name, country, region and vat_number are not
 * listed; they are checked on their own.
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
    invalidAmountMsg: String,
    fieldsConfig: KybFieldsConfig = KybFieldsConfig.DEFAULT,
): Map<String, String> {
    // Errors are keyed by form key, so each field has at most one message. An empty map returned
    // at the end means every check passed.
    val errors = mutableMapOf<String, String>()

    // Always-required core fields
    if (values.companyName.isBlank()) {
        // isBlank treats whitespace-only input as missing, so a name of only spaces fails here
        // even though it is not empty.
        errors["companyName"] = requiredMsg(R.string.didit_kyb_field_company_name)
    }
    // Country is always required, whatever KybFieldsConfig says, and the country row's label is
    // drawn with required = true to match.
    if (values.countryCode.isBlank()) {
        errors["countryCode"] = requiredMsg(R.string.didit_kyb_field_country)
    }

    // Region is required only for the US
    if (values.countryCode.isUSCountry() && values.region.isBlank()) {
        // The key "region" is the same one the US state modal clears through onFieldChange when a
        // state is picked.
        errors["region"] = requiredMsg(R.string.didit_kyb_field_region)
    }

    // Configurable fields: required when fieldsConfig.isRequired(configKey) == true
    CONFIGURABLE_FORM_FIELDS.forEach { field ->
        if (fieldsConfig.isRequired(field.configKey) && field.value(values).isBlank()) {
            // requiredMsg receives the field's label resource id and builds the text. Example:
            // with tax_number configured as required and taxNumber set to two spaces, isBlank is
            // true, so errors["taxNumber"] becomes
            // requiredMsg(R.string.didit_kyb_field_tax_number). This check reads isRequired only,
            // not isShown.
            errors[field.formKey] = requiredMsg(field.label)
        }
    }

    // VAT — required only for EU countries and only when configured as required
    val vatRequiredByField = fieldsConfig.isRequired("vat_number")
    // All three conditions must hold. With vat_number required but a non-EU country, a blank VAT
    // number passes. This matches the UI hiding the VAT field outside the EU and buildCompanyData
    // dropping the value there.
    if (vatRequiredByField && isEuVatCountry(values.countryCode) && values.vatNumber.isBlank()) {
        errors["vatNumber"] = requiredMsg(R.string.didit_kyb_field_vat_number)
    }

    // Email format
    val emailText = values.email.trim()
    // The trimmed text is tested, so leading or trailing spaces don't fail the pattern. A blank
    // email skips this branch, leaving any required error from the configurable loop in place.
    if (fieldsConfig.isShown("email") && emailText.isNotEmpty()) {
        if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            // This never replaces a required message: the required check fires only on blank
            // input, and this one only on non-empty input.
            errors["email"] = invalidEmailMsg
        }
    }

    // A capital amount that doesn't parse as a number, such as "1,000", would reach the payload as
    // null, so it is refused here.
    val capitalText = values.registeredCapitalAmount.trim()
    if (fieldsConfig.isShown("registered_capital_amount") && capitalText.isNotEmpty() && capitalText.toDoubleOrNull() == null) {
        errors["registeredCapitalAmount"] = invalidAmountMsg
    }

    // firstErrorField can turn this map into the earliest failing key in VALIDATION_FIELD_ORDER.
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
    // The phone is built only when a national number is present and the phone field is shown.
    // Every non-digit is removed, and the result is prefixed with "+" and the stored calling code.
    // Example: calling code "1" and national number "(555) 010-999" give "+1555010999".
    val phone = values.phoneNationalNumber
        .takeIf { it.isNotBlank() && fieldsConfig.isShown("phone") }
        ?.let { "+${values.phoneCountryCallingCode}${it.replace(Regex("[^0-9]"), "")}" }

    // countryCode is sent untrimmed and region is not gated by isShown. vatNumber becomes null
    // outside the EU even when shown and filled. A capital amount that doesn't parse as a Double
    // is sent as null; validateCompanyData refuses one before it gets here.
    return KybCompanyData(
        companyName = values.companyName.trim(),
        registrationNumber = values.registrationNumber.buildIfShown(fieldsConfig, "registration_number"),
        countryCode = values.countryCode,
        region = values.region.trim().takeIf { it.isNotBlank() },
        incorporationDate = values.incorporationDate.buildIfShown(fieldsConfig, "incorporation_date"),
        taxNumber = values.taxNumber.buildIfShown(fieldsConfig, "tax_number"),
        vatNumber = values.vatNumber.buildIfShown(fieldsConfig, "vat_number")
            .takeIf { isEuVatCountry(values.countryCode) }, // VAT sent only for EU countries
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
 * Trims first, then returns null when the result is blank or the config hides the key. Empty input
 * and hidden fields therefore both reach the payload as absent values, not as empty strings.
 */
private fun String.buildIfShown(config: KybFieldsConfig, key: String): String? =
    trim().takeIf { it.isNotBlank() && config.isShown(key) }

// ── Picker row (read-only field that opens a dropdown) ───────────────────────

@Composable
private fun PickerRow(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Read-only row that stands in for a text field where the value comes from a list (company
    // type, currency); the caller's onClick toggles the matching menu flag. When enabled is false,
    // clickable is turned off, so the row still shows its value but can't open the menu.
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
        // weight(1f) gives a long label the free width and keeps the chevron pinned at the end of
        // the row.
        Text(
            text = text,
            color = ThemeManager.pillText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        // contentDescription is null because the chevron is decorative; the row text carries the
        // value.
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier.size(20.dp),
        )
    }
}

// ── Enum picker primitives (compact, theme-aware) ───────────────────────────

/** Scrollable list of choices; picking one runs its action, then [onPicked]. */
@Composable
private fun PickerList(
    choices: List<PickerChoice>,
    onPicked: () -> Unit,
) {
    // heightIn(max = 320.dp) comes before verticalScroll, so a long list is capped at that height
    // and scrolls inside it instead of pushing the rest of the form down.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .heightIn(max = 320.dp)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        // The current choice is marked only by bold weight; every row has the same color and
        // padding.
        for (choice in choices) {
            Text(
                text = choice.label,
                color = ThemeManager.pillText,
                fontSize = 14.sp,
                fontWeight = if (choice.isSelected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The choice's own action runs before onPicked, so the state update is
                        // sent before the menu flag is reset and the list closes.
                        choice.onPick()
                        onPicked()
                    }
                    .padding(horizontal = DiditDimensions.spacingLG, vertical = 10.dp),
            )
        }
    }
}

@Composable
private fun CompanyFormSection(
    text: String,
) {
    // Section heading with 16 dp above and 8 dp below, separating the form's groups.
    VfLabel(
        text = text,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
}

/** Field label with a subtle "(optional)" trailing when the field is not required. */
@Composable
private fun FieldLabel(
    text: String,
    required: Boolean = false,
) {
    // Top alignment keeps the optional tag level with the label's first line when a long label
    // wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = text,
            color = FlowColors.current.textSubtle,
            style = FlowType.rowText,
            modifier = Modifier.weight(1f),
        )
        // Callers pass the result of KybFieldsConfig.isRequired, or true for company name, country
        // and region, which validateCompanyData always checks.
        if (!required) {
            Text(
                text = stringResource(R.string.didit_kyb_form_optional),
                color = FlowColors.current.textSubtle,
                style = FlowType.rowText,
            )
        }
    }
}

@Composable
private fun FieldError(error: String?) {
    // A null error draws nothing, so fields with no entry in fieldErrors take no extra space.
    if (error != null) {
        Text(
            text = error,
            color = Color(0xFFEF4444),
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 8.dp, top = 4.dp),
        )
    }
}

/**
 * Capital currency codes offered by the currency picker, in display order. A currency not in this
 * list can't be picked, though a stored value is still shown in its PickerRow.
 */
private val COMMON_CURRENCIES = listOf("USD", "EUR", "GBP", "CHF", "JPY", "CNY", "CAD", "AUD", "SGD", "HKD", "SEK", "NOK", "DKK", "NZD", "ZAR", "BRL", "MXN", "INR", "KRW", "AED")

/**
 * Draws the form from state and reports every edit as a whole new CompanyFormState through
 * onStateChange; it never changes state itself. fieldErrors drives the error borders and messages,
 * and onClearError removes an entry as soon as the user edits or opens that field. positions
 * receives each tracked block's y offset, keyed like the error map. loadCompanyTypes is called
 * with an upper-case, trimmed country code to fetch options for the company type picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CompanyFormFields(
    state: CompanyFormState,
    onStateChange: (CompanyFormState) -> Unit,
    fieldErrors: Map<String, String> = emptyMap(),
    onClearError: (String) -> Unit = {},
    enabled: Boolean = true,
    countryCodes: List<String> = emptyList(),
    config: KybFieldsConfig = KybFieldsConfig.DEFAULT,
    loadCompanyTypes: suspend (String) -> List<KybCompanyTypeOption> = { emptyList() },
    positions: MutableMap<String, Int> = remember { mutableMapOf() },
    modifier: Modifier = Modifier,
) {
    val c = ThemeManager
    val defaultFieldShape = RoundedCornerShape(c.radiusButton)
    // The border colors equal the container color, so fields show no outline until
    // errorFieldColors is chosen for a field with an error.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.pillText,
        unfocusedTextColor = c.pillText,
        disabledTextColor = c.pillText,
        focusedContainerColor = c.surface2,
        unfocusedContainerColor = c.surface2,
        disabledContainerColor = c.surface2,
        cursorColor = c.button1,
        focusedBorderColor = c.surface2,
        unfocusedBorderColor = c.surface2,
        disabledBorderColor = c.surface2,
        focusedPlaceholderColor = c.placeholder,
        unfocusedPlaceholderColor = c.placeholder,
        disabledPlaceholderColor = c.placeholder,
    )
    // Same as fieldColors, with a red border for fields that have an error.
    val errorFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.pillText,
        unfocusedTextColor = c.pillText,
        disabledTextColor = c.pillText,
        focusedContainerColor = c.surface2,
        unfocusedContainerColor = c.surface2,
        disabledContainerColor = c.surface2,
        cursorColor = c.button1,
        focusedBorderColor = Color(0xFFEF4444),
        unfocusedBorderColor = Color(0xFFEF4444),
        disabledBorderColor = Color(0xFFEF4444),
        focusedPlaceholderColor = c.placeholder,
        unfocusedPlaceholderColor = c.placeholder,
        disabledPlaceholderColor = c.placeholder,
    )
    // Colors for the phone number input, chosen in place of errorFieldColors when there is no
    // phoneNationalNumber error.
    val phoneFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.pillText,
        unfocusedTextColor = c.pillText,
        disabledTextColor = c.pillText,
        focusedContainerColor = c.surface2,
        unfocusedContainerColor = c.surface2,
        disabledContainerColor = c.surface2,
        cursorColor = c.button1,
        focusedBorderColor = c.surface2,
        unfocusedBorderColor = c.surface2,
        disabledBorderColor = c.surface2,
        focusedPlaceholderColor = c.placeholder,
        unfocusedPlaceholderColor = c.placeholder,
        disabledPlaceholderColor = c.placeholder,
    )
    // Each flag shows one menu, modal or dialog. These flags are remembered here, so they reset
    // when this composable leaves composition, while the form values stay in the caller's state.
    var countryMenuOpen by remember { mutableStateOf(false) }
    var regionMenuOpen by remember { mutableStateOf(false) }
    var phoneCodeMenuOpen by remember { mutableStateOf(false) }
    var currencyMenuOpen by remember { mutableStateOf(false) }
    var companyTypeMenuOpen by remember { mutableStateOf(false) }
    // Set when the user picks Other in the company type list. It is passed with state.companyType
    // and the loaded options to kybCompanyTypeSelection, because an empty companyType on its own
    // is the same value that the --- choice stores.
    var companyTypeOtherSelected by remember { mutableStateOf(false) }
    // Loaded options keyed by upper-case alpha-2 code. The map is snapshot state and is read
    // during composition, so writing an entry recomposes the form and the picker appears once a
    // load ends.
    val companyTypeOptions = remember { mutableStateMapOf<String, List<KybCompanyTypeOption>>() }

    // Normalizing makes " de" and "DE" share one cache entry and one load.
    val normalizedCountryAlpha2 = state.countryCode.trim().uppercase(Locale.ROOT)
    val isCompanyTypeShown = config.isShown("company_type")
    // Loads the company type options once per country.
    LaunchedEffect(normalizedCountryAlpha2, isCompanyTypeShown) {
        // Nothing is loaded while the field is hidden or no country is set. The effect restarts
        // when the normalized code or the shown flag changes, which cancels a load still running
        // for the old key.
        if (isCompanyTypeShown && normalizedCountryAlpha2.isNotEmpty()) {
            // An entry stays once written, even an empty list. Each country is therefore fetched
            // at most once while this composable stays in composition, and an empty result leaves
            // the free-text field in place.
            if (!companyTypeOptions.containsKey(normalizedCountryAlpha2)) {
                companyTypeOptions[normalizedCountryAlpha2] = loadCompanyTypes(normalizedCountryAlpha2)
            }
        }
    }
    // Shows the incorporation date dialog drawn at the end of this function.
    var dateMenuOpen by remember { mutableStateOf(false) }
    // End of today; later incorporation dates can't be picked.
    val todayMillis = remember {
        // Takes today's year, month and day from the device's local calendar, then pins that date
        // to 23:59:59.999 UTC. The date picker reports each day as its midnight UTC, so every day
        // up to and including the local today is selectable. The next day's midnight falls after
        // this value, so that day is not.
        val local = Calendar.getInstance()
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear() drops the current time fields so none leak into the result; the milliseconds are
        // set on their own because the six-value set() doesn't include them.
        cal.clear()
        cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 23, 59, 59)
        cal.set(Calendar.MILLISECOND, 999)
        cal.timeInMillis
    }
    val incorporationDateFormat = remember {
        // UTC matches the date picker's millis, so parse and format turn a picked day into the
        // same yyyy-MM-dd text and back with no one-day shift on devices west of UTC. Locale.US
        // fixes the digits and symbols whatever the device locale.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    // Recomputed only when countryCodes changes. An empty list means no restriction: every ISO
    // alpha-2 code the platform knows is offered.
    val selectableCountries = remember(countryCodes) {
        val codes = if (countryCodes.isEmpty()) {
            Locale.getISOCountries().toList()
        } else {
            countryCodes
        }
        codes
            .mapNotNull { countryCode ->
                if (countryCodes.isEmpty()) {
                    // Codes that CountryUtils can't map to alpha-3, or that Country.from returns
                    // null for, are dropped by mapNotNull.
                    CountryUtils.alpha2ToAlpha3(countryCode)?.let { Country.from(it) }
                } else {
                    // A given list goes through Country.fromAny instead of the alpha-2 route, and
                    // entries that give null are dropped. Either way the result is sorted by
                    // country name.
                    Country.fromAny(countryCode)
                }
            }
            .sortedBy { it.name }
    }

    val selectedCountry = remember(state.countryCode) {
        // Resolved from the stored alpha-2 code through alpha-3 so the row can show a flag and
        // name. It is null when no country is set or the code can't be mapped, and the row then
        // shows the select-country prompt.
        if (state.countryCode.isBlank()) null else CountryUtils.alpha2ToAlpha3(state.countryCode)?.let { Country.from(it) }
    }
    // Read from the current state. It decides whether the region row is drawn and whether a
    // country change empties the region.
    val isUS = state.countryCode.isUSCountry()
    // All ISO-3166 alpha-2 country codes, for the phone country picker.
    val allCountryCodes = remember { Locale.getISOCountries().toList() }

    // Blocks appear in the same order as VALIDATION_FIELD_ORDER. Each is drawn only when
    // KybFieldsConfig shows it, except company name and country, which are always drawn, and
    // region, which is drawn for the US.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        // Company Information
        CompanyFormSection(stringResource(R.string.didit_kyb_form_group_company))
        // Records the block's top y within the form column under "companyName", the same key as
        // its error. The other blocks do the same through tracked or an inline
        // onGloballyPositioned.
        Column(modifier = Modifier.onGloballyPositioned { positions["companyName"] = it.positionInParent().y.toInt() }) {
            FieldLabel(stringResource(R.string.didit_kyb_field_company_name), true)
            // Each keystroke goes through onFieldChange, which clears this field's error and sends
            // state.copy with the new text. The copy is made from the state passed in at the last
            // composition.
            OutlinedTextField(
                value = state.companyName,
                onValueChange = { onFieldChange(onClearError, onStateChange, "companyName") { state.copy(companyName = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                placeholder = { Text(stringResource(R.string.didit_kyb_field_company_name_placeholder), fontSize = 14.sp) },
                singleLine = true,
                shape = defaultFieldShape,
                colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "companyName"),
            )
            FieldError(fieldErrors["companyName"])
        }

        if (shown(config, "alternative_names")) {
            Column(modifier = tracked(Modifier, positions, "alternativeNames")) {
                FieldLabel(stringResource(R.string.didit_kyb_field_alternative_names), required(config, "alternative_names"))
                OutlinedTextField(
                    value = state.alternativeNames,
                    onValueChange = { onFieldChange(onClearError, onStateChange, "alternativeNames") { state.copy(alternativeNames = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    placeholder = { Text(stringResource(R.string.didit_kyb_field_alternative_names_placeholder), fontSize = 14.sp) },
                    singleLine = true,
                    shape = defaultFieldShape,
                    colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "alternativeNames"),
                )
                FieldError(fieldErrors["alternativeNames"])
            }
        }

        if (shown(config, "company_type")) {
            // Empty until the load for this country finishes, or when no options come back; in
            // both cases the block falls through to the free-text field.
            val companyTypeOptionsForCountry = companyTypeOptions[normalizedCountryAlpha2].orEmpty()
            val companyTypeSelection = kybCompanyTypeSelection(state.companyType, companyTypeOptionsForCountry, companyTypeOtherSelected)
            Column(modifier = tracked(Modifier, positions, "companyType")) {
                FieldLabel(stringResource(R.string.didit_kyb_field_company_type), required(config, "company_type"))
                if (companyTypeOptionsForCountry.isNotEmpty()) {
                    // The row label follows the selection: the option's label, the localized Other
                    // text, or "---" when nothing is chosen.
                    val companyTypeLabel = when (val selection = companyTypeSelection) {
                        is KybCompanyTypeSelection.Option -> selection.option.label
                        KybCompanyTypeSelection.Other -> stringResource(R.string.didit_kyb_field_company_type_other)
                        KybCompanyTypeSelection.None -> "---"
                    }
                    // Tapping the row toggles the list, so a second tap closes it without picking
                    // anything.
                    PickerRow(companyTypeLabel, enabled) { companyTypeMenuOpen = !companyTypeMenuOpen }
                    if (companyTypeMenuOpen) {
                        PickerList(
                            buildList {
                                // Picking --- empties companyType and drops the Other flag, which
                                // returns the field to no selection.
                                add(PickerChoice("---", companyTypeSelection == KybCompanyTypeSelection.None) {
                                    companyTypeOtherSelected = false
                                    onFieldChange(onClearError, onStateChange, "companyType") { state.copy(companyType = "") }
                                })
                                companyTypeOptionsForCountry.forEach { option ->
                                    add(PickerChoice(option.label, companyTypeSelection == KybCompanyTypeSelection.Option(option)) {
                                        companyTypeOtherSelected = false
                                        // A listed option stores its label as the company type; no
                                        // separate id is kept.
                                        onFieldChange(onClearError, onStateChange, "companyType") { state.copy(companyType = option.label) }
                                    })
                                }
                                add(PickerChoice(stringResource(R.string.didit_kyb_field_company_type_other), companyTypeSelection == KybCompanyTypeSelection.Other) {
                                    // Moving from a listed option to Other empties the stored type
                                    // so the user can type a new one. Text already typed under
                                    // Other is kept.
                                    if (companyTypeSelection is KybCompanyTypeSelection.Option) {
                                        onFieldChange(onClearError, onStateChange, "companyType") { state.copy(companyType = "") }
                                    }
                                    // Setting the flag makes the next composition see Other and
                                    // show the text field.
                                    companyTypeOtherSelected = true
                                })
                            },
                            { companyTypeMenuOpen = false },
                        )
                    }
                }
                if (companyTypeSelection == KybCompanyTypeSelection.Other) {
                    Spacer(modifier = Modifier.height(8.dp))
                }
                // Free text is the fallback when the country has no options, and the way to enter
                // a type once Other is picked.
                if (companyTypeOptionsForCountry.isEmpty() || companyTypeSelection == KybCompanyTypeSelection.Other) {
                    OutlinedTextField(
                        value = state.companyType,
                        onValueChange = { onFieldChange(onClearError, onStateChange, "companyType") { state.copy(companyType = it) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                        placeholder = { Text(stringResource(R.string.didit_kyb_field_company_type_placeholder), fontSize = 14.sp) },
                        singleLine = true,
                        shape = defaultFieldShape,
                        colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "companyType"),
                    )
                }
                FieldError(fieldErrors["companyType"])
            }
        }

        if (shown(config, "nature_of_business")) {
            Column(modifier = tracked(Modifier, positions, "natureOfBusiness")) {
                FieldLabel(stringResource(R.string.didit_kyb_field_nature_of_business), required(config, "nature_of_business"))
                OutlinedTextField(
                    value = state.natureOfBusiness,
                    onValueChange = { onFieldChange(onClearError, onStateChange, "natureOfBusiness") { state.copy(natureOfBusiness = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    placeholder = { Text(stringResource(R.string.didit_kyb_field_nature_of_business_placeholder), fontSize = 14.sp) },
                    singleLine = true,
                    shape = defaultFieldShape,
                    colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "natureOfBusiness"),
                )
                FieldError(fieldErrors["natureOfBusiness"])
            }
        }

        // Registration
        CompanyFormSection(stringResource(R.string.didit_kyb_form_group_registration))
        // Position is recorded under "countryCode" to match the country error key.
        Column(modifier = Modifier.onGloballyPositioned { positions["countryCode"] = it.positionInParent().y.toInt() }) {
            FieldLabel(stringResource(R.string.didit_kyb_field_country), true)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = DiditDimensions.buttonHeightMax)
                    .clip(RoundedCornerShape(c.radiusButton))
                    .background(c.surface2)
                    .clickable(enabled = enabled) {
                        // The country error is cleared as soon as the picker opens, before any
                        // country is chosen; the choice itself then goes through onFieldChange.
                        onClearError("countryCode")
                        countryMenuOpen = true
                    }
                    .padding(horizontal = DiditDimensions.spacingLG),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Flag and name are shown only once the stored code resolves to a Country;
                    // otherwise the select-country prompt appears alone.
                    selectedCountry?.let { country ->
                        RemoteFlagView(country.alpha2Code.lowercase(Locale.ROOT), 20.dp)
                    }
                    Text(
                        selectedCountry?.name ?: stringResource(R.string.didit_kyb_search_select_country),
                        color = c.pillText,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    )
                }
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.pillText)
            }
            FieldError(fieldErrors["countryCode"])
        }

        // The region block exists only for US companies, matching the US-only region rule in
        // validateCompanyData.
        if (isUS) {
            Column(modifier = Modifier.onGloballyPositioned { positions["region"] = it.positionInParent().y.toInt() }) {
                FieldLabel(stringResource(R.string.didit_kyb_field_region), true)
                // The button only opens the state modal drawn after this column; the picked value
                // is stored by that modal's onSelect.
                UsStateSelectorButton(state.region, onClick = { regionMenuOpen = true }, enabled = enabled)
                FieldError(fieldErrors["region"])
            }
        }

        if (shown(config, "registration_number")) {
            Column(modifier = Modifier.onGloballyPositioned { positions["registrationNumber"] = it.positionInParent().y.toInt() }) {
                // The label and placeholder resource ids come from
                // KybCountryDocumentNames.fieldRes, given the default id and the current country
                // code, so the text can change with the chosen country.
                val reg = KybCountryDocumentNames.fieldRes(R.string.didit_kyb_field_registration_number, state.countryCode)
                FieldLabel(stringResource(reg), required(config, "registration_number"))
                OutlinedTextField(
                    value = state.registrationNumber,
                    onValueChange = { onFieldChange(onClearError, onStateChange, "registrationNumber") { state.copy(registrationNumber = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    placeholder = { Text(stringResource(KybCountryDocumentNames.fieldRes(R.string.didit_kyb_field_registration_number_placeholder, state.countryCode)), fontSize = 14.sp) },
                    singleLine = true,
                    shape = defaultFieldShape,
                    colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "registrationNumber"),
                )
                FieldError(fieldErrors["registrationNumber"])
            }
        }

        if (shown(config, "tax_number")) {
            Column(modifier = Modifier.onGloballyPositioned { positions["taxNumber"] = it.positionInParent().y.toInt() }) {
                // Same per-country resource lookup as the registration number, using the tax
                // number's default label and placeholder ids.
                val tax = KybCountryDocumentNames.fieldRes(R.string.didit_kyb_field_tax_number, state.countryCode)
                FieldLabel(stringResource(tax), required(config, "tax_number"))
                OutlinedTextField(
                    value = state.taxNumber,
                    onValueChange = { onFieldChange(onClearError, onStateChange, "taxNumber") { state.copy(taxNumber = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    placeholder = { Text(stringResource(KybCountryDocumentNames.fieldRes(R.string.didit_kyb_field_tax_number_placeholder, state.countryCode)), fontSize = 14.sp) },
                    singleLine = true,
                    shape = defaultFieldShape,
                    colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "taxNumber"),
                )
                FieldError(fieldErrors["taxNumber"])
            }
        }

        // VAT is shown only for EU VAT countries, the same condition validateCompanyData and
        // buildCompanyData use. A VAT number typed before switching to a non-EU country is
        // therefore neither checked nor sent.
        if (shown(config, "vat_number") && isEuVatCountry(state.countryCode)) {
            Column(modifier = Modifier.onGloballyPositioned { positions["vatNumber"] = it.positionInParent().y.toInt() }) {
                FieldLabel(stringResource(R.string.didit_kyb_field_vat_number), required(config, "vat_number"))
                OutlinedTextField(
                    value = state.vatNumber,
                    onValueChange = { onFieldChange(onClearError, onStateChange, "vatNumber") { state.copy(vatNumber = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    placeholder = { Text(stringResource(R.string.didit_kyb_field_vat_number_placeholder), fontSize = 14.sp) },
                    singleLine = true,
                    shape = defaultFieldShape,
                    colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "vatNumber"),
                )
                FieldError(fieldErrors["vatNumber"])
            }
        }

        // Date and identifier share one row and one position entry, keyed incorporationDate. When
        // only one of them is shown, weight(1f) lets it take the full width.
        if (shown(config, "incorporation_date") || shown(config, "legal_entity_identifier")) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { positions["incorporationDate"] = it.positionInParent().y.toInt() },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (shown(config, "incorporation_date")) {
                    Column(modifier = Modifier.weight(1f)) {
                        FieldLabel(stringResource(R.string.didit_kyb_field_incorporation_date), required(config, "incorporation_date"))
                        // This trigger is not an OutlinedTextField, so it draws its own 1 dp
                        // border, switching to the error color when fieldErrors has
                        // incorporationDate.
                        val borderColor = if (fieldErrors.containsKey("incorporationDate")) Color(0xFFEF4444) else c.surface2
                        // Read-only trigger that opens the date picker dialog.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .clip(defaultFieldShape)
                                .background(c.surface2)
                                .border(1.dp, borderColor, defaultFieldShape)
                                .clickable(enabled = enabled) {
                                    // The date error is cleared when the dialog opens; only the
                                    // dialog's confirm button writes a new date.
                                    onClearError("incorporationDate")
                                    dateMenuOpen = true
                                }
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The stored text is shown as it is; this form writes it only from the
                            // picker, in yyyy-MM-dd form.
                            val dateText = state.incorporationDate
                            val displayText = if (dateText.isBlank()) {
                                stringResource(R.string.didit_kyb_field_incorporation_date_placeholder)
                            } else {
                                dateText
                            }
                            Text(
                                displayText,
                                modifier = Modifier.weight(1f),
                                color = if (dateText.isBlank()) c.placeholder else c.pillText,
                                fontSize = 14.sp,
                            )
                        }
                        FieldError(fieldErrors["incorporationDate"])
                    }
                }

                if (shown(config, "legal_entity_identifier")) {
                    Column(modifier = Modifier.weight(1f)) {
                        FieldLabel(stringResource(R.string.didit_kyb_field_legal_entity_identifier), required(config, "legal_entity_identifier"))
                        OutlinedTextField(
                            value = state.legalEntityIdentifier,
                            onValueChange = { onFieldChange(onClearError, onStateChange, "legalEntityIdentifier") { state.copy(legalEntityIdentifier = it) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            placeholder = { Text(stringResource(R.string.didit_kyb_field_legal_entity_identifier_placeholder), fontSize = 14.sp) },
                            singleLine = true,
                            shape = defaultFieldShape,
                            colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "legalEntityIdentifier"),
                        )
                        FieldError(fieldErrors["legalEntityIdentifier"])
                    }
                }
            }
        }

        // Position is recorded under its own key through tracked, matching the
        // locationOfRegistration error key.
        if (shown(config, "location_of_registration")) {
            Column(modifier = tracked(Modifier, positions, "locationOfRegistration")) {
                FieldLabel(stringResource(R.string.didit_kyb_field_location_of_registration), required(config, "location_of_registration"))
                OutlinedTextField(
                    value = state.locationOfRegistration,
                    onValueChange = { onFieldChange(onClearError, onStateChange, "locationOfRegistration") { state.copy(locationOfRegistration = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    placeholder = { Text(stringResource(R.string.didit_kyb_field_location_of_registration_placeholder), fontSize = 14.sp) },
                    singleLine = true,
                    shape = defaultFieldShape,
                    colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "locationOfRegistration"),
                )
                FieldError(fieldErrors["locationOfRegistration"])
            }
        }

        // The address heading is drawn only together with the field, so a hidden address leaves no
        // empty heading.
        if (shown(config, "legal_address")) {
            CompanyFormSection(stringResource(R.string.didit_kyb_form_group_address))
            Column(modifier = Modifier.onGloballyPositioned { positions["legalAddress"] = it.positionInParent().y.toInt() }) {
                FieldLabel(stringResource(R.string.didit_kyb_field_legal_address), required(config, "legal_address"))
                // Multi-line input capped at three visible lines; longer text scrolls inside the
                // field.
                OutlinedTextField(
                    value = state.legalAddress,
                    onValueChange = { onFieldChange(onClearError, onStateChange, "legalAddress") { state.copy(legalAddress = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    placeholder = { Text(stringResource(R.string.didit_kyb_field_legal_address_placeholder), fontSize = 14.sp) },
                    singleLine = false,
                    maxLines = 3,
                    shape = defaultFieldShape,
                    colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "legalAddress"),
                )
                FieldError(fieldErrors["legalAddress"])
            }
        }

        // The capital heading and row appear if either part is shown. The amount takes the free
        // width and the currency picker a fixed 112 dp. No position entry is recorded for this
        // row.
        if (shown(config, "registered_capital_amount") || shown(config, "registered_capital_currency")) {
            CompanyFormSection(stringResource(R.string.didit_kyb_form_group_capital))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (shown(config, "registered_capital_amount")) {
                    Column(modifier = Modifier.weight(1f)) {
                        FieldLabel(stringResource(R.string.didit_kyb_field_capital_amount), required(config, "registered_capital_amount"))
                        OutlinedTextField(
                            value = state.registeredCapitalAmount,
                            onValueChange = { onFieldChange(onClearError, onStateChange, "registeredCapitalAmount") { state.copy(registeredCapitalAmount = it) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            placeholder = { Text(stringResource(R.string.didit_kyb_field_capital_amount_placeholder), fontSize = 14.sp) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = defaultFieldShape,
                            colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "registeredCapitalAmount"),
                        )
                        FieldError(fieldErrors["registeredCapitalAmount"])
                    }
                }
                if (shown(config, "registered_capital_currency")) {
                    Column(modifier = Modifier.width(112.dp)) {
                        FieldLabel(stringResource(R.string.didit_kyb_field_capital_currency), required(config, "registered_capital_currency"))
                        // A blank currency shows "---"; tapping toggles the list drawn under the
                        // whole row.
                        PickerRow(state.registeredCapitalCurrency.ifBlank { "---" }, enabled) { currencyMenuOpen = !currencyMenuOpen }
                        FieldError(fieldErrors["registeredCapitalCurrency"])
                    }
                }
            }
            // The list sits below the amount and currency row, not inside the 112 dp currency
            // column, so it gets the full form width.
            if (currencyMenuOpen) {
                PickerList(
                    COMMON_CURRENCIES.map { code ->
                        PickerChoice(code, code == state.registeredCapitalCurrency) {
                            // Picking a currency clears its error and stores the code.
                            onFieldChange(onClearError, onStateChange, "registeredCapitalCurrency") { state.copy(registeredCapitalCurrency = code) }
                        }
                    },
                    { currencyMenuOpen = false },
                )
            }
        }

        // Contact group header, shown when any of website/email/phone is shown
        if (shown(config, "website") || shown(config, "email") || shown(config, "phone")) {
            CompanyFormSection(stringResource(R.string.didit_kyb_form_group_contact))
        }
        // Website and email share a row whose position is stored under "email"; website has no
        // entry of its own in positions.
        if (shown(config, "website") || shown(config, "email")) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { positions["email"] = it.positionInParent().y.toInt() },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (shown(config, "website")) {
                    Column(modifier = Modifier.weight(1f)) {
                        FieldLabel(stringResource(R.string.didit_kyb_field_website), required(config, "website"))
                        OutlinedTextField(
                            value = state.website,
                            onValueChange = { onFieldChange(onClearError, onStateChange, "website") { state.copy(website = it) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            placeholder = { Text(stringResource(R.string.didit_kyb_field_website_placeholder), fontSize = 14.sp) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            singleLine = true,
                            shape = defaultFieldShape,
                            colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "website"),
                        )
                        FieldError(fieldErrors["website"])
                    }
                }
                if (shown(config, "email")) {
                    Column(modifier = Modifier.weight(1f)) {
                        FieldLabel(stringResource(R.string.didit_kyb_field_email), required(config, "email"))
                        OutlinedTextField(
                            value = state.email,
                            onValueChange = { onFieldChange(onClearError, onStateChange, "email") { state.copy(email = it) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            placeholder = { Text(stringResource(R.string.didit_kyb_field_email_placeholder), fontSize = 14.sp) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true,
                            shape = defaultFieldShape,
                            colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "email"),
                        )
                        FieldError(fieldErrors["email"])
                    }
                }
            }
        }
        // Position is stored under phoneNationalNumber, the same key validateCompanyData uses for
        // phone errors.
        if (shown(config, "phone")) {
            Column(modifier = tracked(Modifier, positions, "phoneNationalNumber")) {
                FieldLabel(stringResource(R.string.didit_kyb_field_phone), required(config, "phone"))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Calling-code trigger: flag, "+{code}" text and a down chevron.
                    Row(
                        modifier = Modifier
                            .heightIn(min = 56.dp)
                            .clip(RoundedCornerShape(c.radiusButton))
                            .background(c.surface2)
                            .clickable(enabled = enabled) { phoneCodeMenuOpen = true }
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The flag comes from the stored alpha-2 code, lower-cased for
                        // RemoteFlagView, and the prefix from the stored calling code. Both change
                        // only through the phone picker.
                        RemoteFlagView(state.phoneCountryAlpha2Code.lowercase(Locale.ROOT), 20.dp)
                        Text(
                            "+${state.phoneCountryCallingCode}",
                            color = c.pillText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = c.pillText,
                        )
                    }
                    // The national number is stored as typed; buildCompanyData strips non-digits
                    // when it builds the payload.
                    OutlinedTextField(
                        value = state.phoneNationalNumber,
                        onValueChange = { onFieldChange(onClearError, onStateChange, "phoneNationalNumber") { state.copy(phoneNationalNumber = it) } },
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        placeholder = { Text(stringResource(R.string.didit_kyb_field_phone_placeholder), fontSize = 14.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        shape = defaultFieldShape,
                        colors = if (fieldErrors.containsKey("phoneNationalNumber")) errorFieldColors else phoneFieldColors,
                    )
                }
                FieldError(fieldErrors["phoneNationalNumber"])
            }
        }

        // The control scheme input starts at two lines and grows to four before scrolling.
        if (shown(config, "control_scheme")) {
            CompanyFormSection(stringResource(R.string.didit_kyb_form_group_control))
            Column(modifier = tracked(Modifier, positions, "controlScheme")) {
                FieldLabel(stringResource(R.string.didit_kyb_field_control_scheme), required(config, "control_scheme"))
                OutlinedTextField(
                    value = state.controlScheme,
                    onValueChange = { onFieldChange(onClearError, onStateChange, "controlScheme") { state.copy(controlScheme = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    placeholder = { Text(stringResource(R.string.didit_kyb_field_control_scheme_placeholder), fontSize = 14.sp) },
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2,
                    shape = defaultFieldShape,
                    colors = colorsFor(fieldErrors, errorFieldColors, fieldColors, "controlScheme"),
                )
                FieldError(fieldErrors["controlScheme"])
            }
        }
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
    }

    // Modals and the dialog are drawn after the form column, outside its layout, each only while
    // its flag is true.
    if (countryMenuOpen) {
        // When the picked country differs, company type is emptied and the Other flag reset. The
        // region is emptied only when leaving the US, since isUS reflects the country before the
        // change. The comparison trims the stored code and ignores case, so going from " us" to
        // "US" counts as the same country and keeps both values.
        CountrySelectionModal(
            countries = selectableCountries,
            selectedCountry = selectedCountry,
            onCountrySelected = { country ->
                val sameCountry = country.alpha2Code.equals(state.countryCode.trim(), ignoreCase = true)
                onFieldChange(onClearError, onStateChange, "countryCode") {
                    // Company type options are per country, so a chosen type is cleared together
                    // with a country change. The local Other flag is reset below.
                    state.copy(
                        countryCode = country.alpha2Code,
                        companyType = if (sameCountry) state.companyType else "",
                        region = if (isUS && !sameCountry) "" else state.region,
                    )
                }
                if (!sameCountry) companyTypeOtherSelected = false
                countryMenuOpen = false
            },
            onDismiss = { countryMenuOpen = false },
        )
    }
    // The picked state's code is stored through onFieldChange, which clears the region error; here
    // only onDismiss resets regionMenuOpen.
    if (regionMenuOpen) {
        UsStateSelectionModal(
            selected = state.region,
            onSelect = { usState -> onFieldChange(onClearError, onStateChange, "region") { state.copy(region = usState.code) } },
            onDismiss = { regionMenuOpen = false },
        )
    }
    // Phone country changes go straight to onPhoneCountrySelected rather than onFieldChange, so
    // they clear no error.
    if (phoneCodeMenuOpen) {
        PhoneCountryPicker(
            allCountryCodes,
            state.phoneCountryAlpha2Code,
            { code -> onPhoneCountrySelected(onStateChange, state, code) },
            { phoneCodeMenuOpen = false },
        )
    }
    // The picker state is created only while the dialog is open, so each opening starts from the
    // stored date rather than from an earlier unconfirmed pick.
    if (dateMenuOpen) {
        // Parses the stored text back to millis so the picker opens on that day. Blank or
        // unparsable text gives null, and the picker opens with no day selected.
        val initialSelectedDateMillis = remember(state.incorporationDate) {
            if (state.incorporationDate.isNotBlank()) {
                try {
                    incorporationDateFormat.parse(state.incorporationDate)?.time
                } catch (e: Exception) {
                    null
                }
            } else null
        }
        // selectableDates limits picking to days on or before todayMillis, so future incorporation
        // dates are greyed out.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialSelectedDateMillis,
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis <= todayMillis
            },
        )
        // Confirming with no day picked only closes the dialog. A picked day is formatted in UTC
        // and stored through onFieldChange, which also clears the incorporationDate error.
        DatePickerDialog(
            onDismissRequest = { dateMenuOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        val formatted = incorporationDateFormat.format(Date(millis))
                        onFieldChange(onClearError, onStateChange, "incorporationDate") {
                            state.copy(incorporationDate = formatted)
                        }
                    }
                    dateMenuOpen = false
                }) { Text(stringResource(R.string.didit_kyb_date_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { dateMenuOpen = false }) { Text(stringResource(R.string.didit_kyb_date_cancel)) }
            },
            colors = DatePickerDefaults.colors(containerColor = c.background),
        ) {
            // Day, year and selection colors come from ThemeManager; disabled future days and
            // years use onBackground at 38% alpha.
            DatePicker(
                state = datePickerState,
                colors = DatePickerDefaults.colors(
                    containerColor = c.background,
                    titleContentColor = c.primary,
                    headlineContentColor = c.primary,
                    weekdayContentColor = c.secondary,
                    subheadContentColor = c.secondary,
                    navigationContentColor = c.primary,
                    yearContentColor = c.onBackground,
                    disabledYearContentColor = c.onBackground.copy(alpha = 0.38f),
                    currentYearContentColor = c.panel,
                    selectedYearContentColor = c.buttonText1,
                    selectedYearContainerColor = c.panel,
                    dayContentColor = c.onBackground,
                    disabledDayContentColor = c.onBackground.copy(alpha = 0.38f),
                    selectedDayContentColor = c.buttonText1,
                    selectedDayContainerColor = c.panel,
                    todayContentColor = c.panel,
                    todayDateBorderColor = c.panel,
                    dividerColor = c.secondary.copy(alpha = 0.2f),
                ),
            )
        }
    }
}

// Fields with an error get the error colors, all others the normal ones.
private fun colorsFor(
    errors: Map<String, String>,
    errorColors: TextFieldColors,
    normalColors: TextFieldColors,
    field: String,
): TextFieldColors = if (errors.containsKey(field)) errorColors else normalColors

/**
 * Shared edit path for every form field: clears the edited field's error, then sends the state
 * built by buildState to onStateChange. Registration and tax numbers also clear each other's
 * errors. Example: typing in taxNumber calls onChange for taxNumber, registrationNumber and
 * taxNumber, and then sends the new state.
 */
private fun onFieldChange(
    onChange: (String) -> Unit,
    onStateChange: (CompanyFormState) -> Unit,
    field: String,
    buildState: () -> CompanyFormState,
) {
    onChange(field)
    // The two registration-related fields are treated as a pair, so an edit to either removes both
    // messages at once.
    if (field == "registrationNumber" || field == "taxNumber") {
        onChange("registrationNumber")
        onChange("taxNumber")
    }
    // buildState runs only after the errors are cleared, and it copies the state captured when the
    // calling lambda was composed.
    onStateChange(buildState())
}

/**
 * Thin wrapper over KybFieldsConfig that takes the snake_case config key, not the camelCase form
 * key.
 */
private fun shown(config: KybFieldsConfig, field: String): Boolean = config.isShown(field)

/**
 * Same as shown, for the required flag passed to FieldLabel.
 */
private fun required(config: KybFieldsConfig, field: String): Boolean = config.isRequired(field)

/**
 * Stores the laid-out y offset relative to the parent, truncated to Int, under key, and rewrites
 * it on every new layout position. It does the same as the inline onGloballyPositioned blocks.
 */
private fun tracked(
    modifier: Modifier,
    positions: MutableMap<String, Int>,
    key: String,
): Modifier = modifier.onGloballyPositioned { coords ->
                    positions[key] = coords.positionInParent().y.toInt()
                }

private fun selectCompanyType(state: CompanyFormState, option: KybCompanyTypeOption): CompanyFormState =
    state.copy(companyType = option.label)

private fun updateStateField(
    onStateChange: (CompanyFormState) -> Unit,
    state: CompanyFormState,
    newCompanyName: String,
) {
    val updated = state.copy(companyName = newCompanyName)
    onStateChange(updated)
}

private fun onCountrySelected(
    onFocus: (String) -> Unit,
    showRegion: Boolean,
    state: CompanyFormState,
    onStateChange: (CompanyFormState) -> Unit,
    expandedCompanyType: MutableState<Boolean>,
    countryPickerExpanded: MutableState<Boolean>,
    country: Country,
) {
    onFocus("countryCode")
    val isUs = country.alpha2Code.isUSCountry()
    val previous = state.countryCode.trim()
    // A different country invalidates the chosen company type.
    val changed = previous.isNotEmpty() && !country.alpha2Code.equals(previous, ignoreCase = true)
    if (changed) {
        expandedCompanyType.value = false
    }
    onStateChange(
        state.copy(
            countryCode = country.alpha2Code,
            region = if (showRegion && !isUs) "" else state.region,
            companyType = if (changed) "" else state.companyType,
        ),
    )
    countryPickerExpanded.value = false
}

private fun selectRegion(state: CompanyFormState, region: UsState): CompanyFormState =
    state.copy(region = region.code)

/**
 * Sets the calling code and the alpha-2 code in one copy so the flag and the prefix stay in step.
 * If CountryUtils has no calling code for the code, "1" is stored.
 */
private fun onPhoneCountrySelected(
    onStateChange: (CompanyFormState) -> Unit,
    state: CompanyFormState,
    alpha2: String,
) {
    val callingCode = CountryUtils.alpha2ToCallingCode(alpha2)
    val updated = state.copy(
        phoneCountryCallingCode = callingCode ?: "1",
        phoneCountryAlpha2Code = alpha2,
    )
    onStateChange(updated)
}
