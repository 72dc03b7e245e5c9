/*
 * Pairs an optional session state with an optional consent, both nullable.
 */
package me.didit.sdk.features.bank.link

data class LinkChosen(val state: LinkSessionState?, val consent: LinkConsent?)
