package me.didit.sdk.features.bank.link.ui

import androidx.annotation.StringRes

/** Progress through the connection flow. */
internal class LinkProgress(val current: Int, @StringRes val label: Int, val total: Int = 4)
