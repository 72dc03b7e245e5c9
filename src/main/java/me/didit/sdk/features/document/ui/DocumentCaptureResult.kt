package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.CapturedDocument

/**
 * What a capture hands to the review step: the captured document.
 */
typealias DocumentCaptureResult = CapturedDocument
