package me.didit.sdk.features.bank.link

/** Sends a confirmation of the given kind. */
internal suspend fun confirmChoice(session: BankLinkSession, kind: String, accepted: Boolean): LinkSessionState =
    session.confirm(kind, accepted)
