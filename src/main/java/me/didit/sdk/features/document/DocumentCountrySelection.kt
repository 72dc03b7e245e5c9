package me.didit.sdk.features.document

import me.didit.sdk.features.idmethods.IdMethodsModel
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.SessionStepData

/**
 * Pure rules for the document-capture flow's country behaviour.
 */
internal object DocumentCountrySelection {

    /**
     * Upgrades a still-provisional country to the geo-detected one. Returns the detected
     * country when the choice is provisional and that country is in [available], otherwise null.
     */
    fun geoUpgrade(
        isProvisional: Boolean,
        geoDetectedAlpha2: String?,
        available: List<Country>,
    ): Country? {
        // A confirmed choice is never overridden by geo detection.
        if (!isProvisional) return null
        // A missing or unrecognised alpha-2 code yields no upgrade.
        val detected = geoDetectedAlpha2?.let { Country.fromAlpha2(it) } ?: return null
        // Matched by code, so an equal-coded instance from the list counts as available.
        return detected.takeIf { d -> available.any { it.code == d.code } }
    }

    /**
     * True when the user may still pick a country: no expected country, or one with
     * neither a non-document method nor an enabled document.
     */
    fun isChoiceOpen(step: SessionStepData?): Boolean {
        if (step == null) return true
        val geoPreselect = step.countryExpected
        if (geoPreselect.isNullOrEmpty()) return true
        // A non-document ID method for the expected country locks the choice.
        if (IdMethodsModel.hasNonDocumentMethod(step.idVerificationMethods, geoPreselect)) return false
        val enabled = step.documentsAllowed
            ?.enabledDocuments(geoPreselect, step.expectedDocumentTypes)
        // A null documentsAllowed or no enabled documents leaves the user free to pick another
        // country.
        if (enabled == null || enabled.isEmpty()) return true
        return false
    }

    /**
     * Selectable countries: the session-allowed countries filtered through
     * [IdMethodsModel.selectableCountryCodes].
     */
    fun selectableCountries(step: SessionStepData?): List<Country> {
        // A null step gives an empty allowed list, so no countries are selectable.
        val allowed = step?.documentsAllowed?.allowedCountryCodes().orEmpty()
        val withIdMethod = IdMethodsModel.selectableCountryCodes(allowed, step?.idVerificationMethods)
        return Country.fromAllowedCodes(withIdMethod)
    }

    /**
     * With one selectable country there is nothing to switch to.
     */
    fun canChange(step: SessionStepData?): Boolean =
        selectableCountries(step).size > 1 && isChoiceOpen(step)

    /** Auto-open the picker on a default start when the country can change and ID methods are shown. */
    fun opensPickerOnStart(
        isDefaultCountry: Boolean,
        canChangeCountry: Boolean,
        showsIdMethods: Boolean,
    ): Boolean = isDefaultCountry && canChangeCountry && showsIdMethods

    /** The country to pin in the picker: none for a default country, otherwise the preselected one. */
    fun pinnedInPicker(preselected: Country?, isDefaultCountry: Boolean): Country? =
        if (isDefaultCountry) null else preselected
}
