package me.didit.sdk.features.idmethods

/**
 * Where the wallet authorization takes place.
 */
enum class WalletDevice(val value: String) {
    /** The wallet is opened on this device. */
    SAME_DEVICE("same_device"),

    /** The wallet is used from another device. */
    CROSS_DEVICE("cross_device"),
}
