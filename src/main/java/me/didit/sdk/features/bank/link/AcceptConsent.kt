package me.didit.sdk.features.bank.link

/** Sends the consent decision for the given bank. */
internal suspend fun acceptConsent(session: BankLinkSession, version: String, accepted: Boolean, bankId: String): LinkSessionState =
    session.consent(version, accepted, bankId)
