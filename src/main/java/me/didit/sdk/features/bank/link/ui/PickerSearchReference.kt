/*
 * Adapts the coordinator into a one-argument function so a search field can pass its text as a
 * lambda.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

/**
 * Picker search input → [BankLinkCoordinator.search].
 */
internal class PickerSearchReference(
    private val coordinator: BankLinkCoordinator,
) : kotlin.jvm.functions.Function1<String, Unit> {
    /**
     * The query string is forwarded unchanged, including an empty one.
     */
    override fun invoke(query: String) {
        coordinator.search(query)
    }
}
