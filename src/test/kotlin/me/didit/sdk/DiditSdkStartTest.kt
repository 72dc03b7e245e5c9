package me.didit.sdk

import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.stub.StubBackend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DiditSdkStartTest {
    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = StubBackend.start()
            ApiConfig.debugBaseUrlOverride = backend.baseUrl
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    /** Runs the main looper until [done] holds, letting the SDK's network calls finish. */
    private fun awaitState(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun startingByTokenLoadsTheSessionSteps() {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        val token = backend.addSession(listOf("OCR", "LIVENESS"))
        DiditSdk.startVerification(token) { }
        awaitState { DiditSdk.state.value !is DiditSdkState.Loading }
        assertEquals(DiditSdkState.Ready, DiditSdk.state.value)
        assertEquals(SessionCurrentStep.OCR, DiditSdk.sessionStepData?.currentStep)
    }

    @Test
    fun startingByWorkflowCreatesTheSessionFirst() {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        backend.workflow("wf-1", listOf("PHONE"))
        DiditSdk.startVerification("wf-1", vendorData = "user-7") { }
        awaitState { DiditSdk.state.value.let { it !is DiditSdkState.CreatingSession && it !is DiditSdkState.Loading } }
        assertEquals(DiditSdkState.Ready, DiditSdk.state.value)
        assertEquals("wf-1", backend.session(DiditSdk.sessionToken!!)!!.workflowId)
    }

    @Test
    fun anUnknownTokenEndsAsAnExpiredSession() {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        DiditSdk.startVerification("no-such-token") { }
        awaitState { DiditSdk.state.value !is DiditSdkState.Loading }
        assertTrue(DiditSdk.state.value is DiditSdkState.Error)
    }
}
