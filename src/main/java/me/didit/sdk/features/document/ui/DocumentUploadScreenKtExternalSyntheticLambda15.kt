/*
 * Exposes a DocumentUploadManager and five MutableState holders as a no-argument function. Calling
 * it forwards all six, in field order, to a static method of DocumentUploadScreenKt and returns
 * that method's result.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.upload.DocumentUploadManager

public class `DocumentUploadScreenKt$$ExternalSyntheticLambda15`(
    @JvmField public val `f$0`: DocumentUploadManager,
    @JvmField public val `f$1`: MutableState<*>,
    @JvmField public val `f$2`: MutableState<*>,
    @JvmField public val `f$3`: MutableState<*>,
    @JvmField public val `f$4`: MutableState<*>,
    @JvmField public val `f$5`: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return DocumentUploadScreenKt.`$r8$lambda$wSeG93q6JmOEq6fm1Tq2KbBZsCk`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`)
    }
}
