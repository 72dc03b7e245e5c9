/*
 * Compose disposable result that removes the given observer from the owner's lifecycle on dispose,
 * so the observer stops receiving lifecycle events once the effect leaves composition.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
