@file:JvmName("BankLinkModelsKt")

package me.didit.sdk.features.bank.link

import java.net.URI

// True only for an https URI with a non-empty host; anything unparsable is false.
fun isHttpsAddress(value: String): Boolean =
    runCatching {
        // Trimming stops surrounding whitespace from making URI throw.
        val uri = URI(value.trim())
        uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()
    }.getOrDefault(false)
