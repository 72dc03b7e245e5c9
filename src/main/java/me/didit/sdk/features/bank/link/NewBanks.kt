/*
 * Plain value holding a count, an optional first id and a serial number.
 */
package me.didit.sdk.features.bank.link

data class NewBanks(
    val count: Int,
    val firstId: String?,
    val serial: Int,
)
