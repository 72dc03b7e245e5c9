/*
 * Customer name and logo URL, read by Gson from logo_url.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

data class LinkCustomer(val name: String?, @SerializedName("logo_url") val logoUrl: String?)
