package me.didit.sdk.features.bank.link

/**
 * One analytics event from the bank-link session: the event name plus its payload.
 */
data class BankLinkEvent(
    val name: BankLinkEventName,
    val payload: Map<String, Any?>,
)
