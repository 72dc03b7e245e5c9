/*
 * Submits transactions to the stub backend under a token whose rules block one party, send amounts
 * above 1,000 to review and ask for wallet ownership from 10,000, then checks the status each
 * amount or receiver yields. The second test checks that the required action launches only with
 * autoLaunchAction, and that its completion reports the missing wallet module.
 */
package me.didit.sdk.transactions

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.didit.sdk.DiditSdk
import me.didit.sdk.TestBackend
import me.didit.stub.TransactionRules
import me.didit.stub.transactionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionCallsTest {
    private val backend = TestBackend.stub
    private val token = backend.transactionToken(TransactionRules(
        blockedParties = setOf("acct-blocked"), reviewAbove = 1_000.0, walletOwnershipFrom = 10_000.0,
    ))

    @Before
    fun initialize() = DiditSdk.initialize(ApplicationProvider.getApplicationContext())

    /**
     * Builds a EUR payload from acct-1. The receiver may be a plain id or a map with an id, and
     * each call blocks until the backend answers.
     */
    private fun submit(amount: Double, receiver: Any = "acct-2", options: DiditTransactionOptions = DiditTransactionOptions()) =
        runBlocking {
            DiditSdk.submitTransaction(token, DiditTransactionPayload(mapOf("amount" to amount, "currency" to "EUR", "sender" to "acct-1", "receiver" to receiver)), options)
        }

    @Test
    fun aTransactionIsEvaluatedByItsTokensRulesAndFetchedAgain() {
        // 50 is under the review threshold: approved, with no action, and fetching it by id
        // returns an equal result.
        val small = submit(50.0)
        assertEquals("approved", small.status)
        assertNull(small.actionRequired)
        assertEquals(small, runBlocking { DiditSdk.getTransaction(token, small.transactionId!!) })
        // 5,000 is between the review and wallet thresholds, so it goes to review.
        assertEquals("in_review", submit(5_000.0).status)
        // The blocked party is found inside a map-shaped receiver and declines even a small
        // amount.
        assertEquals("declined", submit(20.0, receiver = mapOf("id" to "acct-blocked")).status)
    }

    @Test
    fun theWalletOwnershipActionLaunchesOnlyWhenAskedAndTheMissingModuleIsReported() {
        val completions = mutableListOf<Result<DiditTransactionResult>>()
        // 12,000 is past the wallet threshold. The action is reported, but without
        // autoLaunchAction it is not launched and the callback stays silent.
        val quiet = submit(12_000.0, options = DiditTransactionOptions(onActionComplete = { completions += it }))
        assertEquals("wallet_ownership", quiet.actionRequired?.type)
        assertTrue(completions.isEmpty())

        val launched = submit(12_000.0, options = DiditTransactionOptions(autoLaunchAction = true, onActionComplete = { completions += it }))
        assertEquals("action_required", launched.status)
        // Launching calls back exactly once, with a failure that names the missing wallet module.
        val failure = completions.single().exceptionOrNull()
        assertEquals("Action not launched: the wallet module is missing", failure?.message)
    }
}
