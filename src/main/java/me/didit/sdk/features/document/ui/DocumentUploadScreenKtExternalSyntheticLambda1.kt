/*
 * Exposes a DocumentUploadManager and five MutableState holders as a no-argument function. Calling
 * it passes all six, in field order, to a static method of DocumentUploadScreenKt.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.upload.DocumentUploadManager

public class `DocumentUploadScreenKt$$ExternalSyntheticLambda1`(
    @JvmField public val `f$0`: DocumentUploadManager,
    @JvmField public val `f$1`: MutableState<*>,
    @JvmField public val `f$2`: MutableState<*>,
    @JvmField public val `f$3`: MutableState<*>,
    @JvmField public val `f$4`: MutableState<*>,
    @JvmField public val `f$5`: MutableState<*>
) : Function0<Any?> {

    /**
     * There is no input to check, and the target's result is returned as is.
     */
    override fun invoke(): Any? {
        return DocumentUploadScreenKt.`$r8$lambda$auqLBXQEuaWp9wzdJ_5m_sCHmUk`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`)
    }
}
