package me.didit.sdk.features.bank

import me.didit.sdk.models.NextStepResponse

/**
 * Current status of the bank verification session.
 */
data class BankStatus(
    val verificationId: String,
    val connectionStatus: String?,
    val reasonCode: String?,
    val institution: BankInstitution?,
    val ownershipResult: String?,
    val accountMask: String?,
    val accounts: List<BankAccountOption>,
    val nextAction: String?,
    val attemptsUsed: Int,
    val maxAttempts: Int,
    val completion: NextStepResponse?,
    val closeMatch: BankCloseMatch? = null,
    val microdeposits: BankMicrodeposits? = null,
    val fallbacks: List<String> = emptyList(),
    val holderCount: Int? = null,
    val refusalCode: String? = null,
    val method: String? = null,
    val accountFields: List<BankAccountField> = emptyList(),
    val credentialFields: List<BankCredentialField> = emptyList(),
    val continueOffered: Boolean = false,
    val accountCheckAttemptsUsed: Int? = null,
    val accountCheckMaxAttempts: Int? = null,
) {
    /**
     * True only while attempts used stay below the limit; for example used 3 of max 3 gives false,
     * and a count above the limit also gives false.
     */
    val bankAttemptsLeft: Boolean get() = maxAttempts - attemptsUsed > 0

    /** Used/max attempts for retrying the same way: the account check's own counts
     *  when the method is "account_lookup" and a limit is known, otherwise the bank counts. */
    val sameWayAttempts: Pair<Int, Int>
        get() {
            val cMax = accountCheckMaxAttempts
            return if (cMax != null && method == "account_lookup") {
                // A missing used count counts as zero, so the whole known limit is treated as
                // still available.
                Pair(accountCheckAttemptsUsed ?: 0, cMax)
            } else {
                Pair(attemptsUsed, maxAttempts)
            }
        }

    /**
     * With "account_lookup", used 2 of a known max 2, this gives false even when bank attempts
     * remain.
     */
    val sameWayAttemptsLeft: Boolean get() {
        val (used, max) = sameWayAttempts
        return max - used > 0
    }
}
