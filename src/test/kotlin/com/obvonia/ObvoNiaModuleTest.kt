/*
 * Tests the React Native module on the JVM from the outside in. Each test gets the module from its
 * package and gives it a recording emitter. It calls the module with a proxy promise, drives the
 * SDK's UI or the stub backend through FlowDriver, and then compares what the promise and the
 * emitter recorded. The recorded promise outcomes belong to each test instance. The emitted events
 * sit in a shared companion list, which module() clears before each use.
 */
package com.obvonia

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CxxCallbackImpl
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import java.lang.reflect.Proxy
import me.didit.sdk.CameraLens
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.stub.TransactionRules
import me.didit.stub.transactionToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** JavaScript's side in a JVM test: maps are Java-only ones, not the native maps of the JS engine. */
@Implements(Arguments::class)
class ShadowArguments {
    /**
     * Maps made by the module are JavaOnlyMaps, so the recorded results can be compared with maps
     * built by JavaOnlyMap.of.
     */
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** The emitter that hands events to JavaScript records them instead. */
@Implements(CxxCallbackImpl::class)
class ShadowEmitter {
    @Implementation
    fun invoke(vararg args: Any?) {
        // The first argument is taken as the event name and the second as its payload string, e.g.
        // ("onBankLinkEvent", the exit JSON). Any other argument types fail the casts.
        emitted += args[0] as String to args[1] as String
    }

    companion object {
        /**
         * This list is shared across tests and instances, so module() empties it before each use.
         */
        val emitted = mutableListOf<Pair<String, String>>()

        /** One emitter for the run: its native half is never made, so it must never be collected either. */
        val emitter: CxxCallbackImpl by lazy {
            // The delegate reports every library as loaded without loading anything, so the
            // emitter's class can be built without its native code.
            NativeLoader.initIfUninitialized(object : NativeLoaderDelegate {
                override fun loadLibrary(name: String, flags: Int) = true
                override fun getLibraryPath(name: String): String? = null
                override fun getSoSourcesVersion() = 0
            })
            // The no-argument constructor is not public, so it is reached by reflection.
            CxxCallbackImpl::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        }
    }
}

/**
 * The bridge package is instrumented so that the two shadows replace its classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.facebook.react.bridge"], shadows = [ShadowArguments::class, ShadowEmitter::class])
class ObvoNiaModuleTest {
    /**
     * The rule is empty because the tests launch their activities themselves, through FlowDriver
     * or ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)
    private val backend = TestBackend.stub
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val context = BridgeReactContext(app)
    /**
     * JUnit builds a new instance per test, so each test starts with no outcomes.
     */
    private val outcomes = mutableListOf<Pair<String, List<Any?>>>()
    /** Records how JavaScript's promise is settled: the method's name and its arguments. */
    private val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        outcomes += method.name to args.toList()
    } as Promise

    /** The module as React Native gets it: from the package, with JavaScript's emitter, while an activity shows. */
    private fun module(withActivity: Boolean = true): ObvoNiaModule {
        ShadowEmitter.emitted.clear()
        // Resuming the host gives the context a current activity. Without one, starts are rejected
        // with NO_ACTIVITY, as withoutAnActivityAStartIsRejected checks.
        if (withActivity) context.onHostResume(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        return (ObvoNiaPackage().getModule(NativeObvoNiaSpec.NAME, context) as ObvoNiaModule).also {
            // The module's emitter is set by reflection because the setter is not accessible here.
            BaseJavaModule::class.java.getDeclaredMethod("setEventEmitterCallback", CxxCallbackImpl::class.java)
                .apply { isAccessible = true }.invoke(it, ShadowEmitter.emitter)
        }
    }

    /**
     * Flattens the pairs into alternating keys and values, e.g. resolved("type" to "exit",
     * "resumed" to false) becomes "resolve" to [JavaOnlyMap.of("type", "exit", "resumed", false)].
     */
    private fun resolved(vararg entries: Pair<String, Any?>) = "resolve" to listOf(JavaOnlyMap.of(*entries.flatMap { it.toList() }.toTypedArray()))

    /**
     * Cancels any flow a test left open, so the next test starts from an idle SDK.
     */
    @After
    fun finish() = flow.finish()

    @Test
    fun startVerificationResolvesWithTheSessionTheUserFinished() {
        val token = backend.addSession(listOf("AML"))
        module().startVerification(token, null, promise)
        // The module starts the verification activity on the app. The test waits for Ready, then
        // launches that recorded intent itself.
        flow.until { DiditSdk.state.value == DiditSdkState.Ready }
        flow.scenario = ActivityScenario.launch(shadowOf(app).nextStartedActivity)
        flow.shows("You're verified")
        flow.click("Continue")
        flow.until { outcomes.isNotEmpty() }
        // Finishing the flow must settle the promise once, resolving it with the approved session.
        assertEquals(listOf(resolved("type" to "completed", "sessionId" to backend.session(token)!!.id, "status" to "Approved")), outcomes)
    }

    @Test
    fun workflowStartsReadTheirMapsAndSettleWithTheSdkResult() {
        // With two attempts allowed, the second start is the last one.
        backend.workflow("wf-rn", listOf("AML"), finalStatus = "Declined", maxAttempts = 2)
        val module = module()
        module.startVerificationWithWorkflow(
            "wf-rn", null, null, JavaOnlyMap.of("vendorData", "user-7"),
            JavaOnlyMap.of("languageLocale", "de", "defaultDocumentCamera", "front"), null, promise,
        )
        flow.until { DiditSdk.state.value == DiditSdkState.Ready }
        val session = backend.session(DiditSdk.sessionToken!!)!!
        // The map arguments reach the backend's session payload as vendor_data and lang.
        assertEquals("user-7" to "de", session.payload!!.get("vendor_data").asString to session.payload.get("lang").asString)
        // JavaScript's camera names are read whatever their case.
        assertEquals(CameraLens.FRONT, DiditSdk.configuration!!.defaultDocumentCamera)
        // Cancelling settles the first promise as cancelled, carrying the workflow's Declined
        // status.
        DiditSdk.cancelVerification()
        // The second attempt is the last one and ends declined at once, so the SDK refuses it.
        module.startVerificationWithWorkflow("wf-rn", null, null, null, null, null, promise)
        // Both calls share one promise, so the test waits for two outcomes, in call order.
        flow.until { outcomes.size == 2 }
        assertEquals(
            listOf(
                resolved("type" to "cancelled", "sessionId" to session.id, "status" to "Declined"),
                "reject" to listOf("RetryBlocked", "Maximum verification attempts reached"),
            ),
            outcomes,
        )
    }

    @Test
    fun withoutAnActivityAStartIsRejected() {
        module(withActivity = false).startVerification(backend.addSession(listOf("AML")), null, promise)
        flow.until { outcomes.isNotEmpty() }
        assertEquals(listOf("reject" to listOf("NO_ACTIVITY", "No activity is showing")), outcomes)
    }

    @Test
    fun bankLinkResultsAndEventsReachJavaScript() {
        val module = module()
        // A link the backend does not know ends the flow as failed, with its exit event.
        module.presentBankLink("no-such-link", null, promise)
        flow.until { outcomes.isNotEmpty() }
        // The exit reason reaches both the promise result and the onBankLinkEvent payload.
        assertEquals(listOf(resolved("type" to "exit", "reason" to "failed", "step" to null, "resumed" to false)), outcomes)
        assertEquals(listOf("onBankLinkEvent" to """{"name":"exit","payload":{"reason":"failed"}}"""), ShadowEmitter.emitted)
        // Nothing is left to resume, until a return link brings a resume code.
        outcomes.clear()
        module.resumeBankLink(promise)
        flow.until { outcomes.isNotEmpty() }
        assertEquals(listOf("reject" to listOf("BANK_LINK_NOT_RESUMED", "There is no bank link to resume")), outcomes)
        outcomes.clear()
        // A return link carrying a didit_resume code gives resumeBankLink something to resume, so
        // the promise resolves with resumed true.
        module.handleBankLinkReturn("myapp://host/bank/return?didit_resume=code-1")
        module.resumeBankLink(promise)
        flow.until { outcomes.isNotEmpty() }
        assertEquals(true, (outcomes.single().second.single() as JavaOnlyMap).getBoolean("resumed"))
    }

    @Test
    fun transactionCallsResolveWithTheStubsEvaluationOrAreRejectedWithTheSdkError() {
        val module = module()
        // The spec's submission carries no amount, so the amount rules do not apply to it.
        val token = backend.transactionToken(TransactionRules(reviewAbove = 0.0))
        module.submitTransaction("tx-ref-1", token, "secret", promise)
        flow.until { outcomes.size == 1 }
        val submitted = outcomes[0].second.single() as JavaOnlyMap
        assertEquals("resolve" to "approved", outcomes[0].first to submitted.getString("status"))
        module.getTransaction(submitted.getString("transactionId")!!, token, "user-1", promise)
        flow.until { outcomes.size == 2 }
        // Fetching by the returned transactionId must resolve with a map equal to the one from
        // submission.
        assertEquals("resolve" to listOf(submitted), outcomes[1])
        // The stub fails the next single call, so the second submission is rejected with
        // TRANSACTION_ERROR.
        backend.failNext(1)
        module.submitTransaction("tx-ref-2", token, "secret", promise)
        flow.until { outcomes.size == 3 }
        // Only the code and message are compared; the rejection's later arguments are not checked.
        assertEquals(listOf("TRANSACTION_ERROR", "Failure forced by the stub."), outcomes[2].second.take(2))
    }
}
