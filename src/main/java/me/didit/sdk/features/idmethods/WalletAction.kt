package me.didit.sdk.features.idmethods

/**
 * Identity-wallet sub-action, sent by its wire [value].
 */
enum class WalletAction(val value: String) {
    /**
     * Only the value strings are sent, so constants can be renamed without changing the wire
     * format.
     */
    START("start"),
    POLL("poll"),
    CONTINUE("continue"),
    CANCEL("cancel"),
    SUBMIT("submit"),
}
