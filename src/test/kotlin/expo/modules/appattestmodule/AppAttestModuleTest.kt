package expo.modules.appattestmodule

import androidx.test.core.app.ApplicationProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The module's functions as Expo calls them, through its definition. Play Integrity needs the Play
 * Store and the Android Keystore needs the device's keystore; neither is here, so the failure path runs.
 */
@RunWith(RobolectricTestRunner::class)
class AppAttestModuleTest {
    private val outcomes = mutableListOf<List<Any?>>()
    private val promise = object : Promise {
        override fun resolve(value: Any?) { outcomes += listOf(value) }
        override fun reject(code: String, message: String?, cause: Throwable?) { outcomes += listOf(code, message) }
    }

    private fun call(module: AppAttestModule, function: String, argument: String): List<Any?> {
        outcomes.clear()
        module.definition().asyncFunctions.getValue(function)(listOf(argument), promise)
        val deadline = System.currentTimeMillis() + 10_000
        while (outcomes.isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return outcomes.single()
    }

    private fun created(context: android.content.Context?) = AppAttestModule().apply {
        appContext = AppContext(context)
        definition().onCreate()
    }

    @Test
    fun integrityTokenRequestsFailWithoutThePlayStore() {
        val module = created(ApplicationProvider.getApplicationContext())
        assertEquals("AppAttestModule", module.definition().name)
        val (code, message) = call(module, "requestIntegrityToken", "bm9uY2Utbm9uY2Utbm9uY2U")
        assertEquals("APPATTEST_ERROR", code)
        assertEquals(true, (message as String).startsWith("Failed to get integrity token: ") && "Play Store" in message)
        // Without a context the module has no integrity manager to ask.
        assertEquals(listOf("APPATTEST_ERROR", "IntegrityManager not initialized"), call(created(null), "requestIntegrityToken", "nonce"))
    }

    @Test
    fun keyFunctionsAreRejectedWithoutTheKeystore() {
        val module = created(ApplicationProvider.getApplicationContext())
        for (function in listOf("attestKey", "generateAssertion", "decryptIntegrityToken")) {
            assertEquals(function, "APPATTEST_ERROR", call(module, function, "challenge")[0])
        }
    }
}
