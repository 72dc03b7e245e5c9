package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Result of selecting a registry match: the company's details, the raw registry record, and its
 * officers and beneficial owners (empty when absent).
 */
data class KybCheckResponse(
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("alternative_names") val alternativeNames: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("tax_number") val taxNumber: String? = null,
    @SerializedName("vat_number") val vatNumber: String? = null,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("region") val region: String? = null,
    @SerializedName("company_type") val companyType: String? = null,
    @SerializedName("incorporation_date") val incorporationDate: String? = null,
    @SerializedName("legal_entity_identifier") val legalEntityIdentifier: String? = null,
    @SerializedName("location_of_registration") val locationOfRegistration: String? = null,
    @SerializedName("registered_address") val registeredAddress: String? = null,
    @SerializedName("nature_of_business") val natureOfBusiness: String? = null,
    @SerializedName("website") val website: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("registry_data") val registryData: KybRegistryData? = null,
    @SerializedName("officers") val officers: List<KybOfficer> = emptyList(),
    @SerializedName("beneficial_owners") val beneficialOwners: List<KybBeneficialOwner> = emptyList(),
)
