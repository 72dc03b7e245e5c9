package me.didit.sdk.features.bank

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts

// Registers one launcher per redirect generation so each can be unregistered on its own.
class BankRedirectLauncher(private val registry: ActivityResultRegistry) {

    private val launches = mutableMapOf<String, ActivityResultLauncher<Intent>>()

    fun launch(intent: Intent, generation: String, dismissed: (String) -> Unit): Boolean {
        // Registered without a lifecycle owner, so each launcher stays registered until it is
        // unregistered here.
        val launcher = registry.register(
            "didit-bank-$generation",
            ActivityResultContracts.StartActivityForResult(),
        ) {
            // Unregisters before reporting, so the callback fires once per generation.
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
