package me.didit.sdk.models.session

/**
 * Answer of an address question; [country] is the selected country code.
 */
data class AddressData(
    val street: String = "",
    val streetExtraInfo: String = "",
    val city: String = "",
    val state: String = "",
    val postalCode: String = "",
    val country: String = "",
) {
    companion object {
        /** An address with every field blank. */
        val EMPTY = AddressData()
    }
}
