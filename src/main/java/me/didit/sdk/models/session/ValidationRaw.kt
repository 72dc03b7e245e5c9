package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Parsed validation rules of a component.
 *
 * Each field is optional.
 */
internal data class ValidationRaw(
    @SerializedName("pattern") val pattern: String? = null,
    @SerializedName("min_length") val minLength: Int? = null,
    @SerializedName("max_length") val maxLength: Int? = null,
    @SerializedName("min") val min: Double? = null,
    @SerializedName("max") val max: Double? = null,
    // Kept as raw JSON rather than a plain string.
    @SerializedName("error_message") val errorMessage: JsonElement? = null,
)
