package me.didit.sdk.core.nfc

import android.content.Context

/**
 * Contract implemented by the optional NFC feature module to report whether this device can read
 * a chip. NfcStepRegistry creates implementations reflectively, so they need a no-arg constructor.
 */
interface NfcSupportProvider {
    fun isAvailable(context: Context): Boolean
}
