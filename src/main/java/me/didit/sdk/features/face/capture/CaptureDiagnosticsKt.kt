@file:JvmName("CaptureDiagnosticsKt")

package me.didit.sdk.features.face.capture

/** JPEG MIME type. */
internal const val JPEG_MIME_TYPE = "image/jpeg"
