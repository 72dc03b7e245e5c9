/*
 * Holds the IoU limit above which a lower-scored document candidate is suppressed.
 */
@file:JvmName("TinyDocumentDetectorKt")

package me.didit.sdk.autodetection.tinydetect.document

internal const val OBJECT_SUPPRESSION_THRESHOLD = 0.3f
