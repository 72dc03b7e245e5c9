/*
 * Undoes a lifecycle observer registration when its DisposableEffect leaves composition.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BankStepViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes only the given observer, so the caller must pass the same instance it added.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
