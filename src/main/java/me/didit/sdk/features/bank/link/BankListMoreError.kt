package me.didit.sdk.features.bank.link

/** Why a reveal-more fetch failed — retry the fetch, or restart the whole
 *  search. */
internal enum class BankListMoreError { RETRY, RESTART }
