/*
 * Maps each proof-of-address document category to a table from subtype keys to Android string
 * resource IDs, so a caller holding a POADocumentType and a subtype key can find the text to show.
 * Four private read-only maps hold the tables, one per category. labelsFor is the single entry
 * point and picks one of them with an exhaustive when. Kotlin builds all four maps together the
 * first time the object is accessed, and nothing here changes them afterwards. The values stay as
 * integer IDs, so the caller must resolve them to text.
 */
package me.didit.sdk.features.poa

import me.didit.sdk.R
import me.didit.sdk.models.session.POADocumentType

/** Localized string resource IDs for each POA subtype enum value, partitioned by document type. */
internal object PoaSubtypes {

    /**
     * Table returned for POADocumentType.UTILITY_BILL. Keys match only by exact, case-sensitive
     * string equality, so a key must be spelled in upper snake case exactly as written here. For
     * example, "electricity_bill" does not find the ELECTRICITY_BILL entry, and a lookup with it
     * returns null. mapOf with several pairs keeps insertion order, so anyone iterating this map
     * sees entries in the order written, and reordering lines changes that order. A key listed
     * twice is not rejected: mapOf keeps the last value for a duplicate key and silently drops the
     * earlier one.
     */
    private val utilityBillLabels: Map<String, Int> = mapOf(
        "ELECTRICITY_BILL" to R.string.didit_poa_subtype_electricity_bill,
        "WATER_BILL" to R.string.didit_poa_subtype_water_bill,
        "GAS_BILL" to R.string.didit_poa_subtype_gas_bill,
        "INTERNET_BILL" to R.string.didit_poa_subtype_internet_bill,
        "PHONE_BILL" to R.string.didit_poa_subtype_phone_bill,
        "CABLE_TV_BILL" to R.string.didit_poa_subtype_cable_tv_bill,
        "SATELLITE_TV_BILL" to R.string.didit_poa_subtype_satellite_tv_bill,
        "TRASH_COLLECTION_BILL" to R.string.didit_poa_subtype_trash_collection_bill,
        "SEWAGE_BILL" to R.string.didit_poa_subtype_sewage_bill,
        "HEATING_BILL" to R.string.didit_poa_subtype_heating_bill,
        "COMBINED_UTILITIES_BILL" to R.string.didit_poa_subtype_combined_utilities_bill,
        "MUNICIPAL_SERVICES_BILL" to R.string.didit_poa_subtype_municipal_services_bill,
        "ADDITIONAL_UTILITY_BILL" to R.string.didit_poa_subtype_additional_utility_bill,
        "STANDARD_UTILITY_BILL" to R.string.didit_poa_subtype_standard_utility_bill,
        "UTILITY_BILL_GENERIC" to R.string.didit_poa_subtype_utility_bill_generic,
    )

    /**
     * Table returned for POADocumentType.BANK_STATEMENT. A key here is found only when labelsFor
     * is called with BANK_STATEMENT, because each table is reached through its own branch. For
     * example, LOAN_STATEMENT resolves here. STUDENT_LOAN_STATEMENT is a distinct string that
     * exists only in the OTHER_POA_DOCUMENT table, so asking this map for it yields null. When
     * adding a subtype, the matching R.string entry must exist in the module's resources, or this
     * reference fails to compile.
     */
    private val bankStatementLabels: Map<String, Int> = mapOf(
        "ACCOUNT_STATEMENT" to R.string.didit_poa_subtype_account_statement,
        "CREDIT_CARD_STATEMENT" to R.string.didit_poa_subtype_credit_card_statement,
        "BANK_LETTER_CONFIRMING_ADDRESS" to R.string.didit_poa_subtype_bank_letter_confirming_address,
        "MORTGAGE_STATEMENT" to R.string.didit_poa_subtype_mortgage_statement,
        "LOAN_STATEMENT" to R.string.didit_poa_subtype_loan_statement,
        "SAVINGS_ACCOUNT_STATEMENT" to R.string.didit_poa_subtype_savings_account_statement,
        "CHECKING_ACCOUNT_STATEMENT" to R.string.didit_poa_subtype_checking_account_statement,
        "INVESTMENT_ACCOUNT_STATEMENT" to R.string.didit_poa_subtype_investment_account_statement,
        "BUSINESS_ACCOUNT_STATEMENT" to R.string.didit_poa_subtype_business_account_statement,
        "CREDIT_UNION_STATEMENT" to R.string.didit_poa_subtype_credit_union_statement,
        "DEBIT_CARD_STATEMENT" to R.string.didit_poa_subtype_debit_card_statement,
        "LINE_OF_CREDIT_STATEMENT" to R.string.didit_poa_subtype_line_of_credit_statement,
        "ATTESTATION_DE_COMPTE" to R.string.didit_poa_subtype_attestation_de_compte,
        "BANK_STATEMENT_GENERIC" to R.string.didit_poa_subtype_bank_statement_generic,
        "BANK_VOUCHER" to R.string.didit_poa_subtype_bank_voucher,
        "CHECK" to R.string.didit_poa_subtype_check,
    )

    /**
     * Table returned for POADocumentType.GOVERNMENT_ISSUED_DOCUMENT, the longest of the four. Keys
     * that share a prefix are separate entries, and there is no prefix matching.
     * VEHICLE_REGISTRATION and VEHICLE_REGISTRATION_CERTIFICATE each point to their own resource,
     * and a lookup for FORM_1099 does not cover FORM_1099_B or FORM_1099_NEC. Because of the map's
     * length, search it for a key before adding one. A second copy would silently replace the
     * earlier ID, and the entry would move nowhere in iteration order, since mapOf keeps the first
     * position of a repeated key.
     */
    private val governmentDocumentLabels: Map<String, Int> = mapOf(
        "DRIVER_LICENSE" to R.string.didit_poa_subtype_driver_license,
        "TAX_ASSESSMENT" to R.string.didit_poa_subtype_tax_assessment,
        "VOTER_REGISTRATION_CARD" to R.string.didit_poa_subtype_voter_registration_card,
        "RESIDENCY_CERTIFICATE" to R.string.didit_poa_subtype_residency_certificate,
        "GOVERNMENT_LETTER_NOTIFICATION" to R.string.didit_poa_subtype_government_letter_notification,
        "CENSUS_LETTER" to R.string.didit_poa_subtype_census_letter,
        "INDIVIDUAL_REGISTRATION_CERTIFICATE" to R.string.didit_poa_subtype_individual_registration_certificate,
        "PROPERTY_TAX_BILL" to R.string.didit_poa_subtype_property_tax_bill,
        "VEHICLE_REGISTRATION" to R.string.didit_poa_subtype_vehicle_registration,
        "SOCIAL_SECURITY_STATEMENT" to R.string.didit_poa_subtype_social_security_statement,
        "UNEMPLOYMENT_BENEFITS_LETTER" to R.string.didit_poa_subtype_unemployment_benefits_letter,
        "DISABILITY_BENEFITS_LETTER" to R.string.didit_poa_subtype_disability_benefits_letter,
        "PENSION_STATEMENT" to R.string.didit_poa_subtype_pension_statement,
        "COURT_SUMMONS" to R.string.didit_poa_subtype_court_summons,
        "JURY_DUTY_NOTICE" to R.string.didit_poa_subtype_jury_duty_notice,
        "MUNICIPAL_PERMIT" to R.string.didit_poa_subtype_municipal_permit,
        "IMMIGRATION_DOCUMENT" to R.string.didit_poa_subtype_immigration_document,
        "FORM_147C_LETTER" to R.string.didit_poa_subtype_form_147c_letter,
        "ABN_SUMMARY" to R.string.didit_poa_subtype_abn_summary,
        "AMKA_CARD" to R.string.didit_poa_subtype_amka_card,
        "ARCHIVIO_UFFICIALE_DELLA_CCIAA" to R.string.didit_poa_subtype_archivio_ufficiale_della_cciaa,
        "ARTICLES_OF_INCORPORATION" to R.string.didit_poa_subtype_articles_of_incorporation,
        "BIRTH_CERTIFICATE" to R.string.didit_poa_subtype_birth_certificate,
        "BUSINESS_LICENSE" to R.string.didit_poa_subtype_business_license,
        "BUSINESS_NUMBER_SUMMARY_OF_ACCOUNT" to R.string.didit_poa_subtype_business_number_summary_of_account,
        "BUSINESS_REGISTRATION_CERTIFICATE" to R.string.didit_poa_subtype_business_registration_certificate,
        "CENTRAL_REGISTER_AND_INFORMATION_ON_ECONOMIC_ACTIVITY" to R.string.didit_poa_subtype_central_register_and_information_on_economic_activity,
        "CENTRELINK_CARD" to R.string.didit_poa_subtype_centrelink_card,
        "CERTIFICATE_OF_AUTHORIZATION" to R.string.didit_poa_subtype_certificate_of_authorization,
        "CERTIFICATE_OF_BUSINESS_REGISTRATION" to R.string.didit_poa_subtype_certificate_of_business_registration,
        "CERTIFICATE_OF_CITIZENSHIP" to R.string.didit_poa_subtype_certificate_of_citizenship,
        "CERTIFICATE_OF_GOOD_STANDING" to R.string.didit_poa_subtype_certificate_of_good_standing,
        "CERTIFICATE_OF_INCORPORATION" to R.string.didit_poa_subtype_certificate_of_incorporation,
        "CERTIFICATE_OF_NATURALIZATION" to R.string.didit_poa_subtype_certificate_of_naturalization,
        "CERTIFICATE_OF_REGISTRATION_FOR_VAT" to R.string.didit_poa_subtype_certificate_of_registration_for_vat,
        "CERTIFICATE_OF_RESIDENCE" to R.string.didit_poa_subtype_certificate_of_residence,
        "CERTIFICATE_OF_STATUS" to R.string.didit_poa_subtype_certificate_of_status,
        "CERTIFICATE_OF_TRADEMARK" to R.string.didit_poa_subtype_certificate_of_trademark,
        "CERTIFICATE_OF_VALIDITY" to R.string.didit_poa_subtype_certificate_of_validity,
        "CERTIFICATE_OF_VAT_NUMBER" to R.string.didit_poa_subtype_certificate_of_vat_number,
        "CHARITIES_AND_NOT_FOR_PROFITS_COMMISSION_EXTRACT" to R.string.didit_poa_subtype_charities_and_not_for_profits_commission_extract,
        "CHARITY_COMMISSION_DOCUMENT" to R.string.didit_poa_subtype_charity_commission_document,
        "CHARITY_REGISTRATION" to R.string.didit_poa_subtype_charity_registration,
        "COMPANY_EXTRACT" to R.string.didit_poa_subtype_company_extract,
        "COMPANY_EXTRACT_EXTENDED" to R.string.didit_poa_subtype_company_extract_extended,
        "COMPANY_EXTRACT_SUMMARY" to R.string.didit_poa_subtype_company_extract_summary,
        "COMPANY_PRINTOUT" to R.string.didit_poa_subtype_company_printout,
        "COMPANY_STATEMENT" to R.string.didit_poa_subtype_company_statement,
        "COMPANY_TAX_RETURN" to R.string.didit_poa_subtype_company_tax_return,
        "CONSTANCIA_DE_SITUACION_FISCAL" to R.string.didit_poa_subtype_constancia_de_situacion_fiscal,
        "CONSUMER_AFFAIRS_ASSOCIATION_EXTRACT" to R.string.didit_poa_subtype_consumer_affairs_association_extract,
        "CORPORATION_INFORMATION" to R.string.didit_poa_subtype_corporation_information,
        "CORPORATION_INFORMATION_SHEET" to R.string.didit_poa_subtype_corporation_information_sheet,
        "COUNCIL_TAX_BILL" to R.string.didit_poa_subtype_council_tax_bill,
        "CP_565_LETTER" to R.string.didit_poa_subtype_cp_565_letter,
        "CP_575_LETTER" to R.string.didit_poa_subtype_cp_575_letter,
        "CURP_CARD" to R.string.didit_poa_subtype_curp_card,
        "CURRENT_EXTRACT_INFORMATION" to R.string.didit_poa_subtype_current_extract_information,
        "DD_FORM_214" to R.string.didit_poa_subtype_dd_form_214,
        "E_CARD" to R.string.didit_poa_subtype_e_card,
        "ENROLLMENT_DOCUMENT_FOR_INDIVIDUAL_ENTREPRENEUR" to R.string.didit_poa_subtype_enrollment_document_for_individual_entrepreneur,
        "EUROPEAN_HEALTH_INSURANCE_CARD" to R.string.didit_poa_subtype_european_health_insurance_card,
        "EXTRACT_FROM_REGISTRY_OF_ENTREPRENEURS_AND_NON_ENTREPRENEURIAL_LEGAL_ENTITIES" to R.string.didit_poa_subtype_extract_from_registry_of_entrepreneurs_and_non_entrepreneurial_legal_entities,
        "FORM_1040" to R.string.didit_poa_subtype_form_1040,
        "FORM_1098" to R.string.didit_poa_subtype_form_1098,
        "FORM_1098_C" to R.string.didit_poa_subtype_form_1098_c,
        "FORM_1098_E" to R.string.didit_poa_subtype_form_1098_e,
        "FORM_1098_F" to R.string.didit_poa_subtype_form_1098_f,
        "FORM_1098_MA" to R.string.didit_poa_subtype_form_1098_ma,
        "FORM_1098_Q" to R.string.didit_poa_subtype_form_1098_q,
        "FORM_1098_T" to R.string.didit_poa_subtype_form_1098_t,
        "FORM_1099" to R.string.didit_poa_subtype_form_1099,
        "FORM_1099_CONSOLIDATED" to R.string.didit_poa_subtype_form_1099_consolidated,
        "FORM_1099_B" to R.string.didit_poa_subtype_form_1099_b,
        "FORM_1099_DIV" to R.string.didit_poa_subtype_form_1099_div,
        "FORM_1099_INT" to R.string.didit_poa_subtype_form_1099_int,
        "FORM_1099_K" to R.string.didit_poa_subtype_form_1099_k,
        "FORM_1099_MISC" to R.string.didit_poa_subtype_form_1099_misc,
        "FORM_1099_NEC" to R.string.didit_poa_subtype_form_1099_nec,
        "FORM_CT600" to R.string.didit_poa_subtype_form_ct600,
        "FORM_GST101A" to R.string.didit_poa_subtype_form_gst101a,
        "FORM_W_2" to R.string.didit_poa_subtype_form_w_2,
        "FORM_W_8_ECI" to R.string.didit_poa_subtype_form_w_8_eci,
        "FORM_W8_BEN_E" to R.string.didit_poa_subtype_form_w8_ben_e,
        "FORM_W_9" to R.string.didit_poa_subtype_form_w_9,
        "FUNKCIJU_IZPILDES_DEPARTAMENTS" to R.string.didit_poa_subtype_funkciju_izpildes_departaments,
        "GOODS_AND_SERVICES_TAX_FORM" to R.string.didit_poa_subtype_goods_and_services_tax_form,
        "HEALTH_INSURANCE_CARD" to R.string.didit_poa_subtype_health_insurance_card,
        "INCOME_TAX_RETURN" to R.string.didit_poa_subtype_income_tax_return,
        "KARTA_EKUZ" to R.string.didit_poa_subtype_karta_ekuz,
        "KELA_CARD" to R.string.didit_poa_subtype_kela_card,
        "MEDICARE_CARD" to R.string.didit_poa_subtype_medicare_card,
        "MEI_CERTIFICATE" to R.string.didit_poa_subtype_mei_certificate,
        "NATIONAL_INSURANCE_CARD" to R.string.didit_poa_subtype_national_insurance_card,
        "NGB_FORM_22" to R.string.didit_poa_subtype_ngb_form_22,
        "NOTICE_OF_ASSESSMENT" to R.string.didit_poa_subtype_notice_of_assessment,
        "NUMERO_DE_IDENTIFICACAO_FISCAL" to R.string.didit_poa_subtype_numero_de_identificacao_fiscal,
        "OSCR_SCOTTISH_CHARITY_REGULATOR" to R.string.didit_poa_subtype_oscr_scottish_charity_regulator,
        "PERSONAL_IDENTIFICATION_NUMBER_PERSONNUMMER" to R.string.didit_poa_subtype_personal_identification_number_personnummer,
        "PROOF_OF_REGISTRATION" to R.string.didit_poa_subtype_proof_of_registration,
        "PROPERTY_TAX_RECEIPT" to R.string.didit_poa_subtype_property_tax_receipt,
        "PUBLIC_SERVICES_CARD" to R.string.didit_poa_subtype_public_services_card,
        "REGISTRATION_CERTIFICATE" to R.string.didit_poa_subtype_registration_certificate,
        "REGISTRATION_OF_BUSINESS_CHANGE_OF_NAME" to R.string.didit_poa_subtype_registration_of_business_change_of_name,
        "REGISTRATION_OF_BUSINESS_NAME" to R.string.didit_poa_subtype_registration_of_business_name,
        "REPORT_OF_BIRTH_ABROAD" to R.string.didit_poa_subtype_report_of_birth_abroad,
        "SOCIAL_SECURITY_CARD_RESTRICTED" to R.string.didit_poa_subtype_social_security_card_restricted,
        "SOCIAL_SECURITY_CARD_UNRESTRICTED" to R.string.didit_poa_subtype_social_security_card_unrestricted,
        "SOCIAL_SECURITY_CARD_BACK" to R.string.didit_poa_subtype_social_security_card_back,
        "SOCIAL_SECURITY_CARD_FRONT_WITH_GOLD_USA_AND_BACK" to R.string.didit_poa_subtype_social_security_card_front_with_gold_usa_and_back,
        "SOCIAL_SECURITY_CARD_FRONT_WITHOUT_GOLD_USA_AND_BACK" to R.string.didit_poa_subtype_social_security_card_front_without_gold_usa_and_back,
        "SOLE_PROFESSIONAL_LICENSE" to R.string.didit_poa_subtype_sole_professional_license,
        "TAJ_CARD" to R.string.didit_poa_subtype_taj_card,
        "TAX_AUTHORITY_CERTIFICATE" to R.string.didit_poa_subtype_tax_authority_certificate,
        "TAX_CERTIFICATE" to R.string.didit_poa_subtype_tax_certificate,
        "TESSERA_SANITARIA" to R.string.didit_poa_subtype_tessera_sanitaria,
        "UDYAM_REGISTRATION_CERTIFICATE" to R.string.didit_poa_subtype_udyam_registration_certificate,
        "VEHICLE_REGISTRATION_CERTIFICATE" to R.string.didit_poa_subtype_vehicle_registration_certificate,
        "VEHICLE_TITLE" to R.string.didit_poa_subtype_vehicle_title,
        "YELLOW_HEALTH_CARD_SUNDHEDSKORT" to R.string.didit_poa_subtype_yellow_health_card_sundhedskort,
        "ZIVNOSTENSKY_LIST" to R.string.didit_poa_subtype_zivnostensky_list,
    )

    /**
     * Table returned for POADocumentType.OTHER_POA_DOCUMENT. A key present here but requested
     * under another type is not found. For example, INVOICE requested with UTILITY_BILL yields
     * null, because labelsFor hands back a different map. Keys are unique only within one table.
     * If the same string were added to two tables, each would carry its own resource ID, and which
     * one a caller gets would depend only on the type passed to labelsFor.
     */
    private val otherPoaDocumentLabels: Map<String, Int> = mapOf(
        "LEASE_AGREEMENT" to R.string.didit_poa_subtype_lease_agreement,
        "RENTAL_AGREEMENT" to R.string.didit_poa_subtype_rental_agreement,
        "EMPLOYER_LETTER_CONFIRMING_ADDRESS" to R.string.didit_poa_subtype_employer_letter_confirming_address,
        "INSURANCE_POLICY_DOCUMENT" to R.string.didit_poa_subtype_insurance_policy_document,
        "SCHOOL_ENROLLMENT_LETTER" to R.string.didit_poa_subtype_school_enrollment_letter,
        "NOTARIZED_AFFIDAVIT_OF_ADDRESS" to R.string.didit_poa_subtype_notarized_affidavit_of_address,
        "SOLICITOR_LETTER_CONFIRMING_ADDRESS" to R.string.didit_poa_subtype_solicitor_letter_confirming_address,
        "STUDENT_LOAN_STATEMENT" to R.string.didit_poa_subtype_student_loan_statement,
        "COURT_DOCUMENT_CONFIRMING_ADDRESS" to R.string.didit_poa_subtype_court_document_confirming_address,
        "HOMEOWNERS_INSURANCE_POLICY" to R.string.didit_poa_subtype_homeowners_insurance_policy,
        "RENTERS_INSURANCE_POLICY" to R.string.didit_poa_subtype_renters_insurance_policy,
        "AUTO_INSURANCE_POLICY" to R.string.didit_poa_subtype_auto_insurance_policy,
        "HEALTH_INSURANCE_STATEMENT" to R.string.didit_poa_subtype_health_insurance_statement,
        "MEDICAL_BILL" to R.string.didit_poa_subtype_medical_bill,
        "HOSPITAL_BILL" to R.string.didit_poa_subtype_hospital_bill,
        "SUBSCRIPTION_SERVICE_BILL" to R.string.didit_poa_subtype_subscription_service_bill,
        "GYM_MEMBERSHIP_STATEMENT" to R.string.didit_poa_subtype_gym_membership_statement,
        "PROPERTY_MANAGEMENT_LETTER" to R.string.didit_poa_subtype_property_management_letter,
        "HOMEOWNERS_ASSOCIATION_STATEMENT" to R.string.didit_poa_subtype_homeowners_association_statement,
        "UNIVERSITY_TRANSCRIPT" to R.string.didit_poa_subtype_university_transcript,
        "COLLEGE_ENROLLMENT_VERIFICATION" to R.string.didit_poa_subtype_college_enrollment_verification,
        "EMPLOYMENT_VERIFICATION_LETTER" to R.string.didit_poa_subtype_employment_verification_letter,
        "RETIREMENT_ACCOUNT_STATEMENT" to R.string.didit_poa_subtype_retirement_account_statement,
        "BROKERAGE_ACCOUNT_STATEMENT" to R.string.didit_poa_subtype_brokerage_account_statement,
        "ANNUAL_REPORT" to R.string.didit_poa_subtype_annual_report,
        "BUSINESS_CONFIRMATION_LETTER" to R.string.didit_poa_subtype_business_confirmation_letter,
        "COMMERCIAL_LEASE_AGREEMENT" to R.string.didit_poa_subtype_commercial_lease_agreement,
        "INDEPENDENT_THIRD_PARTY_AML_ASSESSMENT" to R.string.didit_poa_subtype_independent_third_party_aml_assessment,
        "INVOICE" to R.string.didit_poa_subtype_invoice,
        "LETTER_OF_AUTHORIZATION" to R.string.didit_poa_subtype_letter_of_authorization,
        "LIABILITY_INSURANCE" to R.string.didit_poa_subtype_liability_insurance,
        "LOAN_AGREEMENT" to R.string.didit_poa_subtype_loan_agreement,
        "PAYSTUB" to R.string.didit_poa_subtype_paystub,
        "RECEIPT" to R.string.didit_poa_subtype_receipt,
        "RESIDENTIAL_LEASE_AGREEMENT" to R.string.didit_poa_subtype_residential_lease_agreement,
        "STUDENT_ID_CARD" to R.string.didit_poa_subtype_student_id_card,
        "TRUST_AGREEMENT" to R.string.didit_poa_subtype_trust_agreement,
        "VEHICLE_INSURANCE" to R.string.didit_poa_subtype_vehicle_insurance,
    )

    /**
     * Returns the localized string resource IDs for the provided document type.
     */
    fun labelsFor(type: POADocumentType): Map<String, Int> = when (type) {
        // The when is the function's expression body and has no else branch. It therefore compiles
        // only while these branches cover every POADocumentType value, and adding a constant to
        // POADocumentType breaks the build here until a table is wired in. Each branch returns the
        // stored map itself, not a copy, so repeated calls for one type give back the same
        // instance. The read-only Map type offers callers no method to change it. UTILITY_BILL
        // selects utilityBillLabels, so labelsFor(UTILITY_BILL)["WATER_BILL"] gives
        // R.string.didit_poa_subtype_water_bill.
        POADocumentType.UTILITY_BILL -> utilityBillLabels
        // BANK_STATEMENT selects bankStatementLabels. For example,
        // labelsFor(BANK_STATEMENT)["CHECK"] gives R.string.didit_poa_subtype_check, while
        // ["check"] or ["DRIVER_LICENSE"] gives null. A caller indexing the result must therefore
        // handle a missing label itself, since nothing here supplies a fallback.
        POADocumentType.BANK_STATEMENT -> bankStatementLabels
        // GOVERNMENT_ISSUED_DOCUMENT selects governmentDocumentLabels. For example,
        // labelsFor(GOVERNMENT_ISSUED_DOCUMENT)["PROPERTY_TAX_BILL"] gives
        // R.string.didit_poa_subtype_property_tax_bill. The same key asked of the UTILITY_BILL
        // table gives null, even though that table holds other bill keys.
        POADocumentType.GOVERNMENT_ISSUED_DOCUMENT -> governmentDocumentLabels
        // OTHER_POA_DOCUMENT selects otherPoaDocumentLabels. This branch completes the coverage
        // that makes the when exhaustive, so removing it, or any other branch, stops the function
        // from compiling rather than making it return null at run time.
        POADocumentType.OTHER_POA_DOCUMENT -> otherPoaDocumentLabels
    }
}
