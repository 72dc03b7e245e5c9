/*
 * Holds a link's starting status, which Gson reads from the `initial_status` JSON key.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

data class LinkProgress(
    @SerializedName("initial_status") val initialStatus: String?,
)
