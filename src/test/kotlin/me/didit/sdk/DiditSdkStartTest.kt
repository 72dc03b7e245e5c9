/*
 * Starts verifications against the shared TestBackend stub and polls the main looper until
 * DiditSdk's state settles. A token start goes through Loading to Ready with the first listed step
 * current. A workflow start first goes through CreatingSession and makes a session tied to that
 * workflow. A second start replaces a workflow start still under way, even after two extra
 * seconds. An unknown token ends in Error, and a start with the initialized flag cleared calls
 * back once with NotInitialized.
 */
package me.didit.sdk

import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DiditSdkStartTest {
    /**
     * One stub shared by every test; each test adds its own sessions or workflows.
     */
    private val backend = TestBackend.stub

    /** Runs the main looper until [done] holds, letting the SDK's network calls finish. */
    private fun awaitState(done: () -> Boolean) {
        // After 10 seconds it returns without failing, so the assertion that follows reports the
        // timeout.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun startingByTokenLoadsTheSessionSteps() {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        // The first listed step, OCR, is the one the SDK should report as current.
        val token = backend.addSession(listOf("OCR", "LIVENESS"))
        DiditSdk.startVerification(token) { }
        awaitState { DiditSdk.state.value !is DiditSdkState.Loading }
        assertEquals(DiditSdkState.Ready, DiditSdk.state.value)
        assertEquals(SessionCurrentStep.OCR, DiditSdk.sessionStepData?.currentStep)
    }

    @Test
    fun startingByWorkflowCreatesTheSessionFirst() {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        // Registers workflow "wf-1" with a single PHONE step, for the SDK to create a session
        // from.
        backend.workflow("wf-1", listOf("PHONE"))
        DiditSdk.startVerification("wf-1", vendorData = "user-7") { }
        // A workflow start passes through CreatingSession and then Loading, so waiting must get
        // past both.
        awaitState { DiditSdk.state.value.let { it !is DiditSdkState.CreatingSession && it !is DiditSdkState.Loading } }
        assertEquals(DiditSdkState.Ready, DiditSdk.state.value)
        // The stub records which workflow the new session came from.
        assertEquals("wf-1", backend.session(DiditSdk.sessionToken!!)!!.workflowId)
    }

    @Test
    fun aSecondStartReplacesOneStillUnderWay() {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        backend.workflow("wf-2", listOf("PHONE"))
        val token = backend.addSession(listOf("OCR"))
        // The second start follows at once, while the first is still creating its session.
        DiditSdk.startVerification("wf-2", vendorData = null) { }
        DiditSdk.startVerification(token) { }
        awaitState { DiditSdk.state.value == DiditSdkState.Ready }
        // Time for the first start's answers to land, were it still running.
        val settled = System.currentTimeMillis() + 2_000
        // Used only as a two-second wait that keeps the looper running.
        awaitState { System.currentTimeMillis() > settled }
        // Both the token and the step come from the second start, so the first start's late
        // answers changed nothing.
        assertEquals(token to SessionCurrentStep.OCR, DiditSdk.sessionToken to DiditSdk.sessionStepData?.currentStep)
    }

    @Test
    fun anUnknownTokenEndsAsAnExpiredSession() {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        DiditSdk.startVerification("no-such-token") { }
        awaitState { DiditSdk.state.value !is DiditSdkState.Loading }
        assertTrue(DiditSdk.state.value is DiditSdkState.Error)
    }

    @Test
    fun startingBeforeInitializeFailsAsNotInitialized() {
        // The SDK object outlives each test here; its flag is put back to the state of a fresh app.
        val flag = DiditSdk::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
        val was = flag.getBoolean(null)
        // Cleared so startVerification sees an SDK that was never initialized.
        flag.setBoolean(null, false)
        try {
            val results = mutableListOf<VerificationResult>()
            DiditSdk.startVerification(backend.addSession(listOf("OCR"))) { results += it }
            // The callback ran exactly once, before the call returned, with NotInitialized and no
            // session data.
            assertEquals(listOf(VerificationResult.Failed(VerificationError.NotInitialized, null)), results)
        } finally {
            // Restored in finally, so later tests still see an initialized SDK.
            flag.setBoolean(null, was)
        }
    }
}
