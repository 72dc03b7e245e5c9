package me.didit.sdk.features.bank.link

/** Sends the chosen segment. */
internal suspend fun selectSegment(session: BankLinkSession, segment: String): LinkSessionState =
    session.segment(segment)
