/*
 * Turns a CoroutineScope, a DocumentUploadManager and eight MutableState holders into a
 * one-argument function that takes a String. Each call forwards all ten fields, then the argument,
 * to a static method of DocumentUploadScreenKt.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.features.document.upload.DocumentUploadManager

/**
 * The DocumentUploadManager sits fourth, between two groups of states, and that position must
 * match the target's parameter list.
 */
public class `DocumentUploadScreenKt$$ExternalSyntheticLambda10`(
    @JvmField public val `f$0`: CoroutineScope,
    @JvmField public val `f$1`: MutableState<*>,
    @JvmField public val `f$2`: MutableState<*>,
    @JvmField public val `f$3`: DocumentUploadManager,
    @JvmField public val `f$4`: MutableState<*>,
    @JvmField public val `f$5`: MutableState<*>,
    @JvmField public val `f$6`: MutableState<*>,
    @JvmField public val `f$7`: MutableState<*>,
    @JvmField public val `f$8`: MutableState<*>,
    @JvmField public val `f$9`: MutableState<*>
) : Function1<Any?, Any?> {

    /**
     * A null or non-String argument fails at the cast before the target is reached.
     */
    override fun invoke(o: Any?): Any? {
        return DocumentUploadScreenKt.`$r8$lambda$neDHIoMcTYulyaQb1qYH0OfcsWo`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, o as String)
    }
}
