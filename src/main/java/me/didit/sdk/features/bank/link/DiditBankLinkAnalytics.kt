package me.didit.sdk.features.bank.link

/**
 * The sink that receives the Bank Data Link analytic events.
 */
object DiditBankLinkAnalytics {

    /** The sink. Receives an event name and a metadata map. */
    @Volatile
    var sink: ((event: String, metadata: Map<String, Any?>) -> Unit)? = null
}
