/*
 * Fetches the next institution page for the chosen country, text and cursor, and merges it into
 * the coordinator's shared UI state. Results or errors that arrive after the session epoch has
 * changed are dropped. Page entries replace stored entries with matching ids, and unseen ids are
 * appended. A failure sets either a retry or a restart error.
 */
package me.didit.sdk.features.bank.link

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Appends the next institution page to the UI state. */
internal suspend fun loadMoreInstitutions(
    coordinator: BankLinkCoordinator,
    session: BankLinkSession,
    chosenCountry: String?,
    text: String,
    cursor: String,
    epoch: Int,
) {
    try {
        val page = session.institutions(chosenCountry, text, cursor)
        // Drop results from an outdated session.
        if (epoch != coordinator.sessionEpoch) return
        coordinator._ui.update { state ->
            val knownIds = state.institutions.map { it.id }.toSet()
            // Only ids that are not already listed are appended, so a page that overlaps earlier
            // results adds no duplicates.
            val appended = page.items.orEmpty().filter { it.id !in knownIds }
            // Entries without an id cannot match stored ones, so they are left out of the
            // replacement map.
            val detailsById = page.items.orEmpty()
                .mapNotNull { institution ->
                    val id = institution.id ?: return@mapNotNull null
                    id to institution
                }
                .toMap()
            val enrichedInstitutions = state.institutions.map { institution ->
                detailsById[institution.id] ?: institution
            }
            val enrichedState = state.copy(
                institutions = enrichedInstitutions + appended,
                ineligibleBankIds = state.ineligibleBankIds.withListed(page.items),
            )
            // Only appended banks that appear in the enriched state's visible list are counted as
            // new.
            val visibleAppended = appended.filter { it in enrichedState.visibleInstitutions }
            enrichedState.copy(
                institutionsTotal = page.total ?: state.institutionsTotal,
                nextCursor = page.nextCursor,
                isLoadingMore = false,
                hasLoadedMorePages = true,
                newBanks = NewBanks(
                    count = visibleAppended.size,
                    firstId = visibleAppended.firstOrNull()?.id,
                    serial = (state.newBanks?.serial ?: 0) + 1,
                ),
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a load error.
        throw error
    } catch (error: Exception) {
        if (epoch != coordinator.sessionEpoch) return
        // A bad-cursor failure asks for a restart, and any other failure offers a retry.
        val restart = (error as? BankLinkException)?.isBadCursor == true
        coordinator._ui.update { state ->
            state.copy(
                moreError = if (restart) BankListMoreError.RESTART else BankListMoreError.RETRY,
                moreErrorTick = state.moreErrorTick + 1,
                isLoadingMore = false,
            )
        }
    }
}
