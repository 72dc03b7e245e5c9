package me.didit.sdk.features.bank.ui

/** Footer button data with its label, style and click handler. */
class BankButton(
    val text: String,
    val primary: Boolean,
    val loading: Boolean = false,
    val enabled: Boolean = true,
    val disabledAlpha: Float = 0.5f,
    val onClick: () -> Unit
)
