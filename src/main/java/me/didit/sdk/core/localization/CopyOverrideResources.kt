/*
 * Wraps a Context's Resources so that string and text lookups first check CopyOverrides.active,
 * keyed by the resource's entry name, and otherwise fall back to the wrapped delegate. The active
 * map is read on every lookup, so changes take effect without wrapping again. An override used
 * with format arguments is formatted using the configuration's first locale.
 */
package me.didit.sdk.core.localization

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale
import me.didit.sdk.R

/**
 * Resources that serve active copy overrides by resource entry name and fall back to [delegate].
 */
internal class CopyOverrideResources(
    private val delegate: Resources,
) : Resources(delegate.assets, delegate.displayMetrics, delegate.configuration) {

    private fun override(id: Int): String? {
        val active = CopyOverrides.active
        // With an empty override map, the entry-name lookup is skipped entirely.
        if (active.isEmpty()) return null
        // If the entry name cannot be resolved, for example for an unknown id, the result is null
        // and the delegate serves the id.
        val key = runCatching { delegate.getResourceEntryName(id) }.getOrNull() ?: return null
        return active[key]
    }

    override fun getString(id: Int): String = override(id) ?: delegate.getString(id)

    override fun getString(id: Int, vararg formatArgs: Any): String {
        // Without an override, the delegate does its own formatting.
        val format = override(id) ?: return delegate.getString(id, *formatArgs)
        return String.format(primaryLocale(configuration), format, *formatArgs)
    }

    private fun primaryLocale(configuration: Configuration): Locale {
        return configuration.locales[0]
    }

    override fun getText(id: Int): CharSequence = override(id) ?: delegate.getText(id)

    override fun getText(id: Int, def: CharSequence?): CharSequence =
        override(id) ?: delegate.getText(id, def)

    companion object {
        /** Wraps [base] so its resources read live copy overrides. */
        fun wrap(base: Context): Context {
            val overrideResources = CopyOverrideResources(base.resources)
            return object : ContextWrapper(base) {
                override fun getResources(): Resources = overrideResources
            }
        }
    }
}
