/*
 * Mirrors the snake_case JSON format block that Gson reads for one lookup field.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so absent keys stay null until LookupFieldFormat.from applies defaults.
 */
data class LookupFieldFormatRaw(
    @SerializedName("digits_only") val digitsOnly: Boolean? = null,
    @SerializedName("min_len") val minLen: Int? = null,
    @SerializedName("max_len") val maxLen: Int? = null,
    @SerializedName("checksum") val checksum: String? = null,
    @SerializedName("regex") val regex: String? = null,
    @SerializedName("uppercase") val uppercase: Boolean? = null,
)
