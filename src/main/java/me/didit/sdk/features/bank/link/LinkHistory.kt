/*
 * Holds a nullable from string and a nullable day count.
 */
package me.didit.sdk.features.bank.link

data class LinkHistory(val from: String?, val days: Int?)
