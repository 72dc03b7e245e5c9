package me.didit.sdk.features.bank.link

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/** Receives the flow's analytics events: a name and its properties. */
internal interface BankLinkAnalyticsSink {
    fun track(name: String, properties: Map<String, Any>)
}

/** Analytics event names of a Bank Link flow, each with its wire value. */
internal enum class BankLinkAnalyticsName(val wire: String) {
    OPENED("bank_link_opened"),
    RESUMED("bank_link_resumed"),
    SUCCESS("bank_link_success"),
    EXIT("bank_link_exit"),
}

internal object BankLinkAnalytics {
    /** The properties without the empty values the flow fills in for unknown ones. */
    fun sanitized(properties: Map<String, Any>): Map<String, Any> =
        properties.filterValues { it !is String || it.isNotEmpty() }
}

/** The sink used when the host set none: writes each event to the SDK log. */
internal class LoggingBankLinkAnalytics : BankLinkAnalyticsSink {
    override fun track(name: String, properties: Map<String, Any>) {
        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[BankLink] $name $properties")
    }
}
