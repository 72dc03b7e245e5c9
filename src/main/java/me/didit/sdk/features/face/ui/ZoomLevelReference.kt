/*
 * Function-reference object bound to a receiver. It forwards a Double to setZoomLevel on that
 * receiver, which is cast to CameraZoomController on every call.
 */
package me.didit.sdk.features.face.ui

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import me.didit.sdk.features.document.camera.CameraZoomController

internal class ZoomLevelReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    CameraZoomController::class.java,
    "setZoomLevel",
    "setZoomLevel(D)V",
    0,
), Function1<Double, Unit> {
    override fun invoke(p1: Double) {
        (receiver as CameraZoomController).setZoomLevel(p1)
    }
}
