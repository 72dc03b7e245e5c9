/*
 * Carries an optional score threshold and a result cap; `FE` uses 0.3 and 1.
 */
package me.didit.sdk.autodetection.tinydetect.document

internal class DocumentDetectorOptions(
    val scoreThreshold: Float? = null,
    val maxResults: Int = -1,
) {
    companion object {
        val FE = DocumentDetectorOptions(0.3f, 1)
    }
}
