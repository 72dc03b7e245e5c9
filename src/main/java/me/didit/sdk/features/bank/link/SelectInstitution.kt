package me.didit.sdk.features.bank.link

/** Chooses the institution by its id, empty when missing. */
internal suspend fun selectInstitution(session: BankLinkSession, bank: LinkInstitutionRef): LinkChosen =
    session.chooseInstitution(bank.id.orEmpty())
