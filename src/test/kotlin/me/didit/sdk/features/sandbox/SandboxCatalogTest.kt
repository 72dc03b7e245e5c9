/*
 * Checks that SandboxCatalogRepository.ensureLoaded fetches the scenario catalog once, keeps
 * nothing after a failed fetch, and retries on the next call. The SDK is initialised and a sandbox
 * session started, and the test waits for the Ready state before registering two scenarios on
 * TestBackend.
 */
package me.didit.sdk.features.sandbox

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SandboxCatalogTest {
    private val backend = TestBackend.stub

    @Test
    fun theCatalogIsFetchedOnceAndAFailedFetchIsRetried() = runBlocking {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        // The catalog is read with the token of a sandbox session, which starting one resets.
        DiditSdk.startVerification(backend.addSession(listOf("OCR"), sandbox = true)) { }
        // Polls the main looper until the SDK is ready. The short sleep gives background work time
        // between idles.
        while (DiditSdk.state.value != DiditSdkState.Ready) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        backend.scenario("approve-all", "Approve everything", "Approved", group = "happy", features = listOf("OCR"))
        // A scenario with an empty title and no features must still load, with its features as an
        // empty list.
        backend.scenario("no-title", "", "Declined")

        backend.failNext(1)
        assertFalse(SandboxCatalogRepository.ensureLoaded())
        assertNull(SandboxCatalogRepository.scenarios.value)

        // The retry succeeds and fills scenarios.
        assertTrue(SandboxCatalogRepository.ensureLoaded())
        val scenarios = SandboxCatalogRepository.scenarios.value!!.associateBy { it.slug }
        assertEquals(SandboxScenario("approve-all", "Approve everything", "Approved", "happy", listOf("OCR")), scenarios["approve-all"])
        assertEquals(emptyList<String>(), scenarios.getValue("no-title").features)

        // Loaded once: a later failure is not even reached.
        backend.failNext(1)
        assertTrue(SandboxCatalogRepository.ensureLoaded())
        // The queued failure was never consumed, so the count is set back to zero before the test
        // ends.
        backend.failNext(0)
    }
}
