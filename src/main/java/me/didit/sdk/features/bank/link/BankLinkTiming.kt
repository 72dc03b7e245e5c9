package me.didit.sdk.features.bank.link

/** Polling, slow-cadence, give-up, collecting-patience, and search-debounce
 *  timings — injectable. */
data class BankLinkTiming(
    val pollMs: Long = 2_000L,
    val slowAfterMs: Long = 60_000L,
    val slowMs: Long = 5_000L,
    val giveUpAfterMs: Long = 600_000L,
    val collectingPatienceMs: Long = 90_000L,
    val searchDebounceMs: Long = 300L,
)
