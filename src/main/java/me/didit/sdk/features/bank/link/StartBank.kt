package me.didit.sdk.features.bank.link

/** Starts the bank flow for the given institution. */
internal suspend fun startBank(session: BankLinkSession, bank: LinkInstitutionRef): LinkStartAnswer =
    session.bankStart(bank.id.orEmpty())
