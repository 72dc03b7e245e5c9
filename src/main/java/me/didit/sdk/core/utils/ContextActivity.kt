package me.didit.sdk.core.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

/** The Activity behind [context], unwrapping ContextWrappers; null when there is none. */
fun findActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Opens the system settings screen [action]; by default this app's details page, where the user
 * grants a denied permission. Nothing happens (apart from a log) when no screen handles it.
 */
fun openSystemSettings(context: Context, action: String = Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
    val intent = Intent(action)
    if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
        intent.data = Uri.fromParts("package", context.packageName, null)
    }
    // Starting an activity from a non-Activity context needs a new task.
    if (findActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[Settings] Cannot open $action: ${e.message}")
    }
}
