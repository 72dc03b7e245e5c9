package me.didit.sdk.features.bank.link

/** Cancels the session and returns its resulting state. */
internal suspend fun cancelSession(session: BankLinkSession): LinkSessionState = session.cancel()
