/*
 * Captures nineteen values and acts as a two-argument function that expects a Composer and an Int.
 * The values are a side, a country, a document type, the manager, flags, callbacks, a Modifier and
 * three trailing Ints. Each call hands all of them, followed by both arguments, to a static method
 * of DocumentUploadScreenKt.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType

/**
 * The three trailing Ints are passed after the callbacks, in this exact order. The target receives
 * them positionally, so swapping two fields of the same type would still compile but pass wrong
 * values.
 */
public class `DocumentUploadScreenKt$$ExternalSyntheticLambda12`(
    @JvmField public val `f$0`: DocumentUploadSide,
    @JvmField public val `f$1`: Country,
    @JvmField public val `f$2`: DocumentType,
    @JvmField public val `f$3`: DocumentUploadManager,
    @JvmField public val `f$4`: Int,
    @JvmField public val `f$5`: Int,
    @JvmField public val `f$6`: Boolean,
    @JvmField public val `f$7`: Boolean,
    @JvmField public val `f$8`: Function0<*>,
    @JvmField public val `f$9`: Modifier,
    @JvmField public val `f$10`: Function2<*, *, *>,
    @JvmField public val `f$11`: Function0<*>,
    @JvmField public val `f$12`: Function0<*>,
    @JvmField public val `f$13`: Function1<*, *>,
    @JvmField public val `f$14`: Function1<*, *>,
    @JvmField public val `f$15`: Function0<*>,
    @JvmField public val `f$16`: Int,
    @JvmField public val `f$17`: Int,
    @JvmField public val `f$18`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The first argument is cast to Composer and the second to Int. A null or wrongly typed
     * argument throws at its cast.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        return DocumentUploadScreenKt.`$r8$lambda$4vvLP47_yV1k4AMXesQNiO9XK4w`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, o as Composer, o1 as Int)
    }
}
