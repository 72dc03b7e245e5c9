/*
 * Holds one country's bank connection details, with Gson mapping the snake_case JSON keys to these
 * properties.
 */
package me.didit.sdk.features.bank

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin, omitted arguments leave the count and lists null and credentialLogin
 * false.
 */
data class BankCountryDetail(
    val country: String,
    @SerializedName("institution_count") val institutionCount: Int? = null,
    val methods: List<String>? = null,
    @SerializedName("credential_login") val credentialLogin: Boolean = false,
    val fallbacks: List<String>? = null
)
