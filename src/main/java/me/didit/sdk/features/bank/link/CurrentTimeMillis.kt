package me.didit.sdk.features.bank.link

/**
 * Current-time source for the coordinator.
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock epoch milliseconds, which may jump when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
