package me.didit.sdk.features.poa

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A [RequestBody] wrapper that fires [onSent] after the full body has been written and flushed.
 */
internal class SentSignalBody(
    private val body: RequestBody,
    private val onSent: () -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // Flush so the bytes have left the buffer before signalling SENT.
        body.writeTo(sink)
        sink.flush()
        // Fires on every completed write, so a repeated write signals again. An exception from
        // writeTo or flush skips it.
        onSent()
    }
}
