package me.didit.sdk.features.idmethods

/** One bank offered for selection. */
internal data class ConnectIdBank(val id: String, val name: String, val logoUrl: String?)
