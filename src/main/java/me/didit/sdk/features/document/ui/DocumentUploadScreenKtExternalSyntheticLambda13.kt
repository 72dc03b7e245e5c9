/*
 * Bundles a Context, a DocumentUploadManager and ten MutableState holders into a one-argument
 * function. Each call passes all twelve values, then the argument as a Uri, to a static method of
 * DocumentUploadScreenKt.
 */
package me.didit.sdk.features.document.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.upload.DocumentUploadManager

/**
 * All ten states share the type MutableState<*>, so only their position tells them apart. Keep the
 * order aligned with the target's parameters.
 */
public class `DocumentUploadScreenKt$$ExternalSyntheticLambda13`(
    @JvmField public val `f$0`: Context,
    @JvmField public val `f$1`: DocumentUploadManager,
    @JvmField public val `f$2`: MutableState<*>,
    @JvmField public val `f$3`: MutableState<*>,
    @JvmField public val `f$4`: MutableState<*>,
    @JvmField public val `f$5`: MutableState<*>,
    @JvmField public val `f$6`: MutableState<*>,
    @JvmField public val `f$7`: MutableState<*>,
    @JvmField public val `f$8`: MutableState<*>,
    @JvmField public val `f$9`: MutableState<*>,
    @JvmField public val `f$10`: MutableState<*>,
    @JvmField public val `f$11`: MutableState<*>
) : Function1<Any?, Any?> {

    /**
     * A null or non-Uri argument throws at the cast, and the target never runs.
     */
    override fun invoke(o: Any?): Any? {
        return DocumentUploadScreenKt.`$r8$lambda$Q9PHIVvjYBpTHcPQB_0mcyU8u_U`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, o as Uri)
    }
}
