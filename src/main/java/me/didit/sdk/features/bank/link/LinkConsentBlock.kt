/*
 * One consent block holding an id, title and body, all nullable.
 */
package me.didit.sdk.features.bank.link

data class LinkConsentBlock(val id: String?, val title: String?, val body: String?)
