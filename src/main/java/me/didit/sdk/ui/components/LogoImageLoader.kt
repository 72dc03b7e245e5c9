/*
 * Lazily builds one SVG-capable Coil ImageLoader and returns that same instance on later calls,
 * using double-checked locking on a volatile field.
 */
package me.didit.sdk.ui.components

import android.content.Context
import coil.ImageLoader
import coil.decode.SvgDecoder

/**
 * Shared Coil [ImageLoader] with [SvgDecoder], created once and reused.
 */
object LogoImageLoader {

    @Volatile
    private var instance: ImageLoader? = null

    fun get(context: Context): ImageLoader =
        instance ?: synchronized(this) {
            // Checked again under the lock so that first callers racing here still build only one
            // loader.
            instance ?: ImageLoader.Builder(context.applicationContext)
                .components {
                    add(SvgDecoder.Factory())
                }
                .build()
                .also { instance = it }
        }
}
