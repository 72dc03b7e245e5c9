/*
 * Start response pairing a LinkLaunch with a LinkSessionState; either may be null.
 */
package me.didit.sdk.features.bank.link

data class LinkStartAnswer(
    val launch: LinkLaunch?,
    val state: LinkSessionState?,
)
