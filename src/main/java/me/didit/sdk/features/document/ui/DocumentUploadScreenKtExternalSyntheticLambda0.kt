/*
 * Bundles a Context, a DocumentUploadManager and six MutableState holders into a one-argument
 * function. When it is called, it passes all eight values, followed by the argument as a Uri, to a
 * static method of DocumentUploadScreenKt.
 */
package me.didit.sdk.features.document.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.upload.DocumentUploadManager

/**
 * The constructor order is the order in which the values reach the target, so reordering these
 * fields changes which value lands in which parameter.
 */
public class `DocumentUploadScreenKt$$ExternalSyntheticLambda0`(
    @JvmField public val `f$0`: Context,
    @JvmField public val `f$1`: DocumentUploadManager,
    @JvmField public val `f$2`: MutableState<*>,
    @JvmField public val `f$3`: MutableState<*>,
    @JvmField public val `f$4`: MutableState<*>,
    @JvmField public val `f$5`: MutableState<*>,
    @JvmField public val `f$6`: MutableState<*>,
    @JvmField public val `f$7`: MutableState<*>
) : Function1<Any?, Any?> {

    /**
     * The argument is cast to Uri before the call, so a null or non-Uri argument throws and the
     * target never runs. The target's result is returned unchanged.
     */
    override fun invoke(o: Any?): Any? {
        return DocumentUploadScreenKt.`$r8$lambda$w07kzQDz3P0jlpDWeEdKWoEfge8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, o as Uri)
    }
}
