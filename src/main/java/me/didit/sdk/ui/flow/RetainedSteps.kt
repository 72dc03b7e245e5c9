package me.didit.sdk.ui.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.utils.findActivity
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Holds [Retained] values by composite key so they outlive Activity recreation.
 */
internal class RetainedSteps : ViewModel() {

    /**
     * Keyed by composite key hash. For an existing key, getOrPut ignores the new scopeContext,
     * create and dispose.
     */
    private val held = mutableMapOf<Int, Retained<*>>()

    /** Returns the value held for [key], creating it on first request. */
    fun <T : Any> obtain(
        key: Int,
        scopeContext: CoroutineContext,
        create: (CoroutineScope) -> T,
        dispose: (T) -> Unit,
    ): Retained<T> =
        @Suppress("UNCHECKED_CAST")
        (held.getOrPut(key) { Retained(scopeContext, create, dispose) } as Retained<T>)

    fun release(key: Int) {
        // An unknown key does nothing. The entry is removed before dispose runs.
        held.remove(key)?.dispose()
    }

    override fun onCleared() {
        // Runs when the owner's store is cleared, so held values are disposed even if no release
        // came.
        held.values.forEach { it.dispose() }
        held.clear()
    }
}

/**
 * Creates an object once and keeps it in a [RetainedSteps] across recompositions and Activity
 * recreation, until the caller leaves the composition for good.
 *
 * [context] is the base of the object's scope, which is passed to [create]; [dispose] runs when
 * the object is released.
 */
@Composable
internal fun <T : Any> rememberRetained(
    context: CoroutineContext = EmptyCoroutineContext,
    dispose: (T) -> Unit = {},
    create: (CoroutineScope) -> T,
): Retained<T> {
    val owner = LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

    val extras =
        if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    val holder: RetainedSteps =
        viewModel(viewModelStoreOwner = owner, modelClass = RetainedSteps::class, key = null, factory = null, extras = extras)

    // Keyed by the call site's position in the composition.
    val key = currentCompositeKeyHash
    val activity = findActivity(LocalContext.current)

    // After Activity recreation remember starts fresh, but obtain returns the held instance, so
    // create does not run again.
    val retained = remember(holder, key) { holder.obtain(key, context, create, dispose) }

    DisposableEffect(holder, key) {
        onDispose {
            // Keep the value across configuration changes; release it otherwise.
            val wasRemoved = activity == null || !activity.isChangingConfigurations
            if (wasRemoved) {
                holder.release(key)
            }
        }
    }

    return retained
}
