/*
 * Callable function-reference object bound to a receiver. Given one Throwable, it calls
 * recorderStartError on that receiver as FacePassiveEvents.
 */
package me.didit.sdk.features.face.ui

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import me.didit.sdk.features.face.FacePassiveEvents

internal class RecorderStartErrorReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    FacePassiveEvents::class.java,
    "recorderStartError",
    "recorderStartError(Ljava/lang/Throwable;)V",
    0,
), Function1<Throwable, Unit> {
    /**
     * The receiver is cast on each call, so a receiver that is not FacePassiveEvents throws
     * ClassCastException here.
     */
    override fun invoke(p1: Throwable) {
        (receiver as FacePassiveEvents).recorderStartError(p1)
    }
}
