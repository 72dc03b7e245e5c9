package me.didit.sdk.features.kyb.components

/**
 * Raw form values entered by the user. All string fields default to empty,
 * except the phone calling code ("1") and phone region code ("US").
 */
data class CompanyFormState(
    val companyName: String = "",
    val alternativeNames: String = "",
    val registrationNumber: String = "",
    val taxNumber: String = "",
    val vatNumber: String = "",
    val countryCode: String = "",
    val region: String = "",
    val companyType: String = "",
    val incorporationDate: String = "",
    val legalEntityIdentifier: String = "",
    val locationOfRegistration: String = "",
    val legalAddress: String = "",
    val natureOfBusiness: String = "",
    val registeredCapitalAmount: String = "",
    val registeredCapitalCurrency: String = "",
    val website: String = "",
    val email: String = "",
    val phoneCountryCallingCode: String = "1",
    val phoneCountryAlpha2Code: String = "US",
    val phoneNationalNumber: String = "",
    val controlScheme: String = "",
)
