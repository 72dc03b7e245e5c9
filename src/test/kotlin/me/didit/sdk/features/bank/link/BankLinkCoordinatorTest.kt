/*
 * Drives BankLinkCoordinator against in-memory fakes, with no network or UI. FakeSession records
 * each server call as a "name:args" string and returns scripted states. FakeTransport records
 * redeem, resume and session calls, and MemoryStore keeps the token, hop, resume code and kept
 * result in plain fields. Because the scope runs on a StandardTestDispatcher, launched work waits
 * until the test calls run(), so a test can act twice before a call finishes. Each test presents
 * or resumes, drives UI actions, then checks the call logs, the events, the results and the store.
 */
package me.didit.sdk.features.bank.link

import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import me.didit.sdk.core.localization.SupportedLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BankLinkCoordinatorTest {
    /**
     * StandardTestDispatcher queues coroutines instead of running them at once; the coordinator's
     * clock reads this scheduler's virtual time, so time only moves when the scheduler does.
     */
    private val scope = TestScope(StandardTestDispatcher())
    private val store = MemoryStore()
    private val session = FakeSession()
    private val transport = FakeTransport(session)
    private val tracked = mutableListOf<String>()
    private val events = mutableListOf<BankLinkEvent>()
    private val results = mutableListOf<BankLinkResult>()
    /**
     * Kotlin initializes properties in declaration order, so c must stay below transport, store
     * and scope; coordinator() reads them and would see null if it ran first.
     */
    private val c = coordinator()
    /**
     * A getter rather than a stored value, so each assertion reads the current UI state and not a
     * snapshot from construction.
     */
    private val ui get() = c.ui.value

    private fun coordinator() = BankLinkCoordinator(
        transport, store, object : BankLinkAnalyticsSink {
            // Only event names are recorded and properties are dropped, so tests can check that an
            // event was tracked but not what it carried.
            override fun track(name: String, properties: Map<String, Any>) { tracked += name }
        },
        scope, now = { scope.testScheduler.currentTime }, language = BankLinkLanguage(SupportedLanguage.ENGLISH),
    )

    /**
     * runCurrent runs every task due at the current virtual time without advancing the clock; work
     * scheduled with a delay stays queued.
     */
    private fun run() = scope.testScheduler.runCurrent()

    private fun present(token: String = "tok", target: BankLinkCoordinator = c) {
        target.present(token, onEvent = { events += it }, onResult = { results += it })
        // Runs the redeem and the first poll right away, so after present() the UI already shows
        // the first polled state.
        run()
    }

    private fun accepted() = events.filter { it.name == BankLinkEventName.CONSENT_ACCEPTED }
    private fun consentCalls() = session.calls.filter { it.startsWith("consent") }

    @Test
    fun acceptedConsentIsSentOnceWithTheLinkVersion() {
        present()
        assertEquals(BankLinkScreen.ENTRY, ui.screen)
        c.continueFromEntry()
        assertEquals(BankLinkScreen.CONSENT, ui.screen)
        // consent() returns next, so this sets the state the coordinator sees once the consent
        // call answers.
        session.next = st("segment")
        // a second tap while the first call runs is ignored
        c.acceptConsent(true); c.acceptConsent(true); run()
        // The log format is consent:version:accepted:institution; c1 comes from link()'s consent,
        // and the institution is null because st("consent") carries no step detail.
        assertEquals(listOf("consent:c1:true:null"), consentCalls())
        assertEquals("c1", accepted().single().payload["consent_version"])
        assertEquals(BankLinkScreen.SEGMENT, ui.screen)
    }

    @Test
    fun declinedConsentEndsTheLinkAndKeepsTheExitForReplay() {
        present()
        // The server answers the refusal with a failed status and a consent_declined error.
        session.next = st("ended", status = "failed", error = "consent_declined")
        c.acceptConsent(false); run()
        assertEquals(listOf("consent:c1:false:null"), consentCalls())
        assertTrue(accepted().isEmpty())
        assertEquals(BankLinkEnding.CONSENT_DECLINED, ui.ending)
        assertEquals(BankLinkScreen.ENDED, ui.screen)
        // The UI ending is CONSENT_DECLINED, while the kept result's reason is "cancelled"; the
        // token stays saved alongside it, so the result stays tied to "tok".
        assertEquals("cancelled", store.result?.reason)
        assertEquals("tok", store.token)
    }

    @Test
    fun reviewApprovalNeedsConsentForTheServersBank() {
        // The only test where redeemed() reports a contract version; in every other test it is
        // null.
        transport.contractVersion = 2
        // The first poll lands on the review step with bank-1 as the step's institution.
        session.state = st("review", bank = "bank-1")
        // Choosing bank-1 throws, which is how restoring its consent fails; any other id answers
        // with the review step for srv-2 and consent c2.
        session.chosen = { id ->
            if (id == "bank-1") error("no consent")
            LinkChosen(st("review", bank = "srv-2"), consent("c2"))
        }
        present()
        c.continueFromEntry()
        // the consent restore failed: the picker shows and Approve does nothing
        assertEquals(BankLinkScreen.PICKER, ui.screen)
        c.acceptConsent(true); run()
        // No consent call was made, because no consent version was loaded for this bank.
        assertTrue(consentCalls().isEmpty())
        c.setConsentChecked(true)
        c.chooseBank(LinkInstitutionRef("bank-2", "B", null, null)); run()
        // Choosing a bank clears the checkbox ticked just before, so consent has to be given again
        // for the new bank.
        assertFalse(ui.consentChecked)
        assertEquals(BankLinkScreen.REVIEW, ui.screen)
        c.acceptConsent(true); run()
        // the server's institution wins over the one picked locally
        assertEquals(listOf("consent:c2:true:srv-2"), consentCalls())
    }

    @Test
    fun institutionPagesFollowTheCursorAndAFailedPageRestartsTheList() {
        // Polling lands on the institution step, so present() also loads the first page with a
        // null cursor.
        session.state = st("institution")
        present()
        // The null-cursor page holds a and b and points on to cursor c2.
        assertEquals(listOf("a", "b"), ui.institutions.map { it.id })
        // The next institutions() call logs itself and then throws a 400 invalid_cursor error; the
        // flag resets, so only one page fails.
        session.failNextPage = true
        c.loadMoreInstitutions(); run()
        assertEquals(BankListMoreError.RESTART, ui.moreError)
        assertFalse(ui.isLoadingMore)
        // The failed page leaves the two banks already shown in place.
        assertEquals(2, ui.institutions.size)
        // a rejected cursor makes the retry reload the first page
        c.retryOrLoadMore(); run()
        assertNull(ui.moreError)
        c.loadMoreInstitutions(); run()
        assertEquals(listOf("a", "b", "c"), ui.institutions.map { it.id })
        // the last page has no cursor, so asking for more calls nothing
        c.loadMoreInstitutions(); run()
        // Trace: list:null from present, list:c2 that failed, list:null from the restart, list:c2
        // that succeeded; the last loadMore adds nothing because page c2 has a null cursor.
        assertEquals(listOf("list:null", "list:c2", "list:null", "list:c2"), session.calls.filter { it.startsWith("list") })
    }

    @Test
    fun storedResultIsReplayedForItsOwnTokenWithoutTheServer() {
        // A cancelled exit at the consent step, not yet marked as resumed.
        val exit = BankLinkExit(BankLinkExitReason.CANCELLED, BankLinkStep.CONSENT, false)
        val kept = BankLinkReplay.exit(exit, "L1", BankLinkMode.CONNECT, BankLinkAccess.ONGOING)
        store.token = "tok"; store.result = kept
        present("tok")
        // The kept exit comes back with resumed set to true.
        assertEquals(BankLinkResult.Exit(exit.copy(resumed = true)), results.single())
        // transport.calls is empty, so neither redeem nor session was called.
        assertTrue(c.didHandOverKeptResult && transport.calls.isEmpty())
        // The elvis expression is null only when both the result and the token were cleared.
        assertNull(store.result ?: store.token)
        // resume hands over a kept result too
        store.result = kept
        // A fresh coordinator, with the token already cleared by the replay above; resume returns
        // true and delivers the kept result.
        assertTrue(coordinator().resume({}, { results += it }))
        assertEquals(2, results.size)
        // another token drops the kept result and redeems
        store.token = "old"; store.result = kept
        // The token differs from the stored "old", so the kept result is cleared and not replayed.
        present("new", coordinator())
        // The session opens with "cred", the credential that redeemed() returns.
        assertEquals(listOf("redeem:new", "session:cred"), transport.calls)
        assertNull(store.result)
    }

    @Test
    fun resumeReopensAHopRedeemsItsTokenOrExchangesAKeptCode() {
        // An empty store gives resume nothing to reopen, so it returns false.
        assertFalse(c.resume({}, {}))
        store.hop = BankLinkHop("ref-9", "hop-cred", "", 0L)
        assertTrue(c.resume({}, {})); run()
        // without a token the hop's credential reopens the session, with no redeem
        assertEquals(listOf("session:hop-cred", "session:hop-cred"), transport.calls)
        assertEquals("ref-9", ui.linkRef)
        assertTrue(ui.entrySeen && "bank_link_resumed" in tracked)
        store.token = "tok"
        // All coordinators share transport.calls, so this redeem is the third entry, index 2.
        assertTrue(coordinator().resume({}, {})); run()
        assertEquals("redeem:tok", transport.calls[2])
        // The hop is cleared once the token has been redeemed.
        assertNull(store.hop)
        // a code kept from a return link wins, and is removed before it is exchanged
        store.code = "rc-2"; store.hop = BankLinkHop("ref-9", "hop-cred", "", 0L)
        assertTrue(coordinator().resume({}, {}))
        // Both are cleared inside resume(), before run() lets the exchange start.
        assertNull(store.code ?: store.hop)
        run()
        // Index 3 holds session:cred from the redeem above, so the exchange of rc-2 is the fifth
        // call.
        assertEquals("resume:rc-2", transport.calls[4])
    }

    @Test
    fun returnLinkEndsTheBankVisitAndAResumeCodeIsExchanged() {
        session.state = st("institution")
        present()
        // A connecting status with an empty step, the state the link has while the user is at the
        // bank.
        session.state = st("", status = "connecting")
        // bankStart returns a redirect launch plus that connecting state.
        session.start = LinkStartAnswer(LinkLaunch("redirect", "https://bank.test/auth", null), session.state)
        c.chooseBank(LinkInstitutionRef("a", "A", null, null)); run()
        assertTrue(ui.isBankSheetOpen)
        // The hop is saved with the session credential before the bank sheet opens, so a later
        // resume can reopen the session.
        assertEquals("cred", store.hop?.session)
        c.handleReturn()
        // RETURNING shows until the next poll, which is only answered after run().
        assertEquals(BankLinkScreen.RETURNING, ui.screen)
        session.state = st("email")
        run()
        assertEquals(BankLinkScreen.EMAIL, ui.screen)
        // An empty code makes no call; calls[2] below is the rc-1 exchange, right after the redeem
        // and the session.
        c.resumeWithCode(""); run()
        store.code = "rc-0"
        // The code passed in wins over the stored rc-0, and both the hop and the stored code are
        // cleared.
        c.resumeWithCode("rc-1"); run()
        assertEquals("resume:rc-1", transport.calls[2])
        assertNull(store.hop ?: store.code)
    }
}

/**
 * A consent with the given version and one block.
 */
private fun consent(version: String) = LinkConsent(version, listOf(LinkConsentBlock("b", "T", "x")), null)

/**
 * The link summary every redeem returns: id L1, language en, consent version c1.
 */
private fun link() = LinkSummary(
    "L1", "connect", null, null, null, "en", null, consent("c1"), null, null, null, null, null, null, null, null,
)

/**
 * Builds a session state on link L1; error fills the outcome error, and bank fills the step
 * detail's first field.
 */
private fun st(step: String, status: String = "opened", bank: String? = null, error: String? = null) =
    LinkSessionState(
        status, step, "L1", error?.let { LinkOutcomeError(it) }, null, null, null,
        bank?.let { LinkStepDetail(it, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null) },
    )

/**
 * A bank whose id also serves as its name.
 */
private fun bank(id: String) = LinkInstitution(id, id, null, null, null, null, null, null, null, null, null)

/**
 * Throws, and has type Nothing, so fake members backed by it fail the test if the flow ever
 * reaches them.
 */
private fun unused(): Nothing = error("unused")

private class FakeSession : BankLinkSession {
    val calls = mutableListOf<String>()
    var state = st("consent")
    var next = st("consent")
    // Answered by bankStart, whose !! throws if a test that starts a bank visit leaves this unset.
    var start: LinkStartAnswer? = null
    var chosen: (String) -> LinkChosen = { unused() }
    var failNextPage = false
    // Pages keyed by cursor; getValue throws for any other cursor, and both pages report a total
    // of 3.
    private val pages = mapOf(
        null to LinkInstitutionList(listOf(bank("a"), bank("b")), null, null, 3, "c2"),
        "c2" to LinkInstitutionList(listOf(bank("c")), null, null, 3, null),
    )

    override suspend fun poll() = state
    override suspend fun consent(version: String, accepted: Boolean, institutionId: String?) =
        next.also { calls += "consent:$version:$accepted:$institutionId" }
    override suspend fun chooseInstitution(id: String) = chosen(id)
    override suspend fun bankStart(institutionId: String) = start!!
    // The call is logged before the scripted failure, so a failed page still shows up in calls.
    override suspend fun institutions(country: String?, query: String?, cursor: String?) = pages.getValue(cursor).also {
        calls += "list:$cursor"
        if (failNextPage) { failNextPage = false; throw BankLinkException(400, "invalid_cursor", field = "cursor") }
    }
    override suspend fun summary() = link()
    override suspend fun segment(segment: String) = unused()
    override suspend fun email(email: String) = unused()
    override suspend fun verifyEmail(code: String) = unused()
    override suspend fun resumeCode() = unused()
    override suspend fun accounts() = unused()
    override suspend fun selectAccounts(selectionTokens: List<String>) = unused()
    override suspend fun confirm(kind: String, accepted: Boolean) = unused()
    override suspend fun reconfirm(accepted: Boolean) = unused()
    override suspend fun cancel() = unused()
}

private class FakeTransport(private val session: FakeSession) : BankLinkTransport {
    val calls = mutableListOf<String>()
    var contractVersion: Int? = null
    /**
     * Built fresh for each call: credential "cred", reference ref-1, and the current
     * contractVersion.
     */
    private fun redeemed() = LinkRedeemed("cred", null, link(), "ref-1", contractVersion)

    override suspend fun redeem(token: String, instanceId: String?, presentation: String, sdkVersion: String?) =
        redeemed().also { calls += "redeem:$token" }
    override suspend fun resume(resumeCode: String, instanceId: String?) = redeemed().also { calls += "resume:$resumeCode" }
    /**
     * Every credential gets the same FakeSession, so session state and call logs carry over
     * between coordinators.
     */
    override fun session(credential: String): BankLinkSession = session.also { calls += "session:$credential" }
}

private class MemoryStore : BankLinkStore {
    var token: String? = null; var hop: BankLinkHop? = null
    var code: String? = null; var result: BankLinkReplay? = null

    override fun readToken() = token
    override fun saveToken(token: String) { this.token = token }
    override fun clearToken() { token = null }
    /**
     * A fixed instance id.
     */
    override fun instanceId() = "device-1"
    override fun readHop() = hop
    override fun saveHop(hop: BankLinkHop) { this.hop = hop }
    override fun clearHop() { hop = null }
    override fun readResumeCode() = code
    override fun saveResumeCode(code: String) { this.code = code }
    override fun clearResumeCode() { code = null }
    override fun readResult() = result
    override fun saveResult(replay: BankLinkReplay) { result = replay }
    override fun clearResult() { result = null }
}
