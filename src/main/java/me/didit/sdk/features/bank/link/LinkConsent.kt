/*
 * Consent version, text blocks and regulated party line, mapped by Gson.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

data class LinkConsent(val version: String?, val blocks: List<LinkConsentBlock>?, @SerializedName("regulated_party_line") val regulatedPartyLine: String?)
