/*
 * Opens bank redirect URLs in a Custom Tab through the activity result registry and reports back
 * when the tab is dismissed. rememberBankRedirectLauncher builds a launcher per registry and
 * coordinator, closes it when the composition leaves, and returns a function that turns a URL into
 * an intent, tags it with the coordinator's current browser generation and launches it. Each
 * launch registers its own result callback, which unregisters itself and calls didDismissBrowser
 * with that generation.
 */
package me.didit.sdk.features.bank

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// Registers one launcher per redirect generation so each can be unregistered on its own.
class BankRedirectLauncher(private val registry: ActivityResultRegistry) {

    private val launches = mutableMapOf<String, ActivityResultLauncher<Intent>>()

    /**
     * Returns false when the launch throws, after unregistering the just-registered launcher, so
     * the dismissal callback is never called for it.
     */
    fun launch(intent: Intent, generation: String, dismissed: (String) -> Unit): Boolean {
        val launcher = registry.register(
            "didit-bank-$generation",
            ActivityResultContracts.StartActivityForResult(),
        ) {
            // Unregistering before notifying removes this generation's entry, so a later close
            // will not unregister it again.
            launches.remove(generation)?.unregister()
            dismissed(generation)
        }
        launches[generation] = launcher
        return try {
            launcher.launch(intent)
            true
        } catch (e: Exception) {
            launches.remove(generation)?.unregister()
            false
        }
    }

    fun close() {
        launches.values.forEach { it.unregister() }
        launches.clear()
    }
}

@Composable
internal fun rememberBankRedirectLauncher(coordinator: BankCoordinator): (String) -> Boolean {
    val context = LocalContext.current
    // No registry owner means no launcher, and the returned function then always returns false.
    val registry = LocalActivityResultRegistryOwner.current?.activityResultRegistry
    val launcher = remember(coordinator, registry) {
        registry?.let { BankRedirectLauncher(it) }
    }
    DisposableEffect(launcher) {
        onDispose { launcher?.close() }
    }
    return remember(context, coordinator, launcher) {
        { url ->
            val intent = bankRedirectIntent(context, url)
            // A URL is launched only while the coordinator has a browser generation; otherwise
            // nothing opens.
            val generation = coordinator.browserGeneration
            intent != null && generation != null && launcher != null &&
                launcher.launch(intent, generation, coordinator::didDismissBrowser)
        }
    }
}

internal fun bankRedirectIntent(context: Context, url: String): Intent? {
    val uri = Uri.parse(url)
    // Only web URLs are opened; any other scheme gives null.
    if (uri.scheme != "https" && uri.scheme != "http") return null
    val services = context.packageManager.queryIntentServices(
        Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION),
        0
    )
    // The Custom Tabs library picks one of the packages that offer the Custom Tabs service; with
    // none available, no intent is built.
    val packageName = CustomTabsClient.getPackageName(context, services.map { it.serviceInfo.packageName })
        ?: return null
    return CustomTabsIntent.Builder().build().intent.setData(uri).setPackage(packageName)
}
