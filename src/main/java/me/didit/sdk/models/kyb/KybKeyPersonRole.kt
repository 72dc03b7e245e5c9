package me.didit.sdk.models.kyb

/** Known key-person roles and their wire values. */
enum class KybKeyPersonRole(val value: String) {
    UBO("ubo"),
    SHAREHOLDER("shareholder"),
    DIRECTOR("director"),
    NON_EXECUTIVE_DIRECTOR("non_executive_director"),
    CHAIRMAN("chairman"),
    REPRESENTATIVE("representative"),
    AUTHORIZED_SIGNATORY("authorized_signatory"),
    SECRETARY("secretary"),
    LEGAL_ADVISOR("legal_advisor"),
    FOUNDER("founder"),
    SETTLOR("settlor"),
    PROTECTOR("protector"),
    BENEFICIARY("beneficiary"),
    TRUSTEE("trustee"),
    OTHER("other");

    companion object {
        /** The role with this exact wire value, or null. */
        fun from(value: String): KybKeyPersonRole? = entries.firstOrNull { it.value == value }
    }
}
