/*
 * JavaScript calls arrive through the spec's overrides. Screen-opening calls go through
 * withActivity and transaction calls through transaction, and both launch on the one shared
 * main-thread scope, which initializes the SDK before each call. SDK callbacks feed the map
 * overloads, whose React maps settle the caller's Promise. The shared gson serializes emitted
 * events, and configuration turns incoming ReadableMaps into a Configuration. The scope lives as
 * long as the module and is cancelled in invalidate.
 */
package com.obvonia

import android.app.Activity
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.didit.sdk.CameraLens
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.SessionData
import me.didit.sdk.VerificationResult
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.features.bank.link.BankLinkEvent
import me.didit.sdk.features.bank.link.BankLinkResult
import me.didit.sdk.transactions.DiditTransactionOptions
import me.didit.sdk.transactions.DiditTransactionPayload
import me.didit.sdk.transactions.DiditTransactionResult

/**
 * The ObvoNia module: each method runs the matching [DiditSdk] call on the main thread and settles
 * its Promise with the outcome as a map, or rejects it with a code and message. Bank link events
 * and transactions updated after their action go to JavaScript as JSON strings.
 */
class ObvoNiaModule(reactContext: ReactApplicationContext) : NativeObvoNiaSpec(reactContext) {
    /**
     * SupervisorJob keeps one failed call from cancelling the other calls launched here; every
     * block runs on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val gson = Gson()

    /**
     * The callback is registered before the UI is launched, so the session's outcome reaches
     * settle and this promise; a null overrides map gives a null Configuration.
     */
    override fun startVerification(token: String, overrides: ReadableMap?, promise: Promise) = withActivity(promise) {
        DiditSdk.startVerification(token, configuration(overrides)) { settle(it, promise) }
        DiditSdk.launchVerificationUI(it)
    }

    /** The SDK makes the device payload itself and takes only a vendor id from [metadata] ("vendorData"). */
    override fun startVerificationWithWorkflow(
        workflowId: String, workflowRunId: String?, verificationType: String?, metadata: ReadableMap?,
        config: ReadableMap?, deviceInfo: ReadableMap?, promise: Promise,
    ) = withActivity(promise) {
        // A null metadata map, a missing vendorData key or a JSON null there all yield a null
        // vendor id.
        DiditSdk.startVerification(workflowId, metadata?.string("vendorData"), configuration(config)) { settle(it, promise) }
        DiditSdk.launchVerificationUI(it)
    }

    /**
     * A false return rejects the promise here; otherwise the result callback resolves it, while
     * events go out through emitBankLinkEvent.
     */
    override fun presentBankLink(linkToken: String, customization: ReadableMap?, promise: Promise) = withActivity(promise) {
        if (!DiditSdk.presentBankLink(it, linkToken, configuration(customization), ::emitBankLinkEvent) { r -> promise.resolve(map(r)) }) {
            promise.reject("BANK_LINK_NOT_OPENED", "The bank link could not be opened")
        }
    }

    /**
     * No promise and no activity are involved: the URL is only parsed and handed to the SDK on the
     * main scope.
     */
    override fun handleBankLinkReturn(returnUrl: String) {
        scope.launch { DiditSdk.handleBankLinkReturn(Uri.parse(returnUrl)) }
    }

    /**
     * Same contract as presentBankLink: false means nothing was resumed, and the promise is
     * rejected.
     */
    override fun resumeBankLink(promise: Promise) = withActivity(promise) {
        if (!DiditSdk.resumeBankLink(it, null, ::emitBankLinkEvent) { r -> promise.resolve(map(r)) }) {
            promise.reject("BANK_LINK_NOT_RESUMED", "There is no bank link to resume")
        }
    }

    /** [apiKey] is the transaction token; the SDK's call has no place for [secret]. */
    override fun submitTransaction(transactionId: String, apiKey: String, secret: String, promise: Promise) =
        transaction(promise) { DiditSdk.submitTransaction(apiKey, DiditTransactionPayload(mapOf("transaction_id" to transactionId)), it) }

    /** [apiKey] is the transaction token; the SDK's call has no place for [userId]. */
    override fun getTransaction(transactionId: String, apiKey: String, userId: String, promise: Promise) =
        transaction(promise) { DiditSdk.getTransaction(apiKey, transactionId, it) }

    /**
     * Cancelling before super stops this module's pending launches.
     */
    override fun invalidate() {
        scope.cancel()
        super.invalidate()
    }

    /** Runs [block] on the main thread with the current activity, which the SDK's screens start from. */
    private fun withActivity(promise: Promise, block: (Activity) -> Unit) {
        scope.launch {
            // With no activity the promise is rejected and the launch ends, so neither the SDK
            // initialization nor block runs.
            val activity = getCurrentActivity() ?: return@launch promise.reject("NO_ACTIVITY", "No activity is showing")
            // Initialized on every call with the application context, so JavaScript needs no
            // separate setup call first.
            DiditSdk.initialize(reactApplicationContext)
            block(activity)
        }
    }

    /** A required action launches at once; the transaction fetched after it is emitted as updated. */
    private fun transaction(promise: Promise, call: suspend (DiditTransactionOptions) -> DiditTransactionResult) {
        // Only a successful action result is emitted, serialized whole by gson; the promise itself
        // is settled by the call's own result.
        val options = DiditTransactionOptions(autoLaunchAction = true, onActionComplete = { result ->
            result.onSuccess { emitOnTransactionUpdated(gson.toJson(it)) }
        })
        scope.launch {
            DiditSdk.initialize(reactApplicationContext)
            // Any exception thrown by the call becomes a TRANSACTION_ERROR rejection carrying the
            // exception's message, which may be null.
            runCatching { call(options) }
                .onSuccess { promise.resolve(map(it)) }
                .onFailure { promise.reject("TRANSACTION_ERROR", it.message, it) }
        }
    }

    /**
     * JavaScript receives an object with name set to the event name's wire string and payload as
     * gson serializes it.
     */
    private fun emitBankLinkEvent(event: BankLinkEvent) =
        emitOnBankLinkEvent(gson.toJson(mapOf("name" to event.name.wire, "payload" to event.payload)))

    /**
     * Completed and Cancelled both resolve and are told apart by type; only Failed rejects, with
     * the error's class name as the code, so SessionExpired rejects with code SessionExpired and
     * message Session expired.
     */
    private fun settle(result: VerificationResult, promise: Promise) = when (result) {
        is VerificationResult.Completed -> promise.resolve(map("completed", result.session))
        is VerificationResult.Cancelled -> promise.resolve(map("cancelled", result.session))
        is VerificationResult.Failed -> promise.reject(result.error::class.simpleName, result.error.message)
    }

    /**
     * A null session still resolves, with sessionId and status put as null.
     */
    private fun map(type: String, session: SessionData?) = Arguments.createMap().apply {
        putString("type", type)
        putString("sessionId", session?.sessionId)
        putString("status", session?.status?.rawValue)
    }

    /**
     * Both cases write type and resumed; enum values go out as their wire strings, and an exit
     * with no step puts step as null.
     */
    private fun map(result: BankLinkResult): WritableMap = Arguments.createMap().apply {
        when (result) {
            is BankLinkResult.Success -> with(result.success) {
                putString("type", "success")
                putString("linkId", linkId)
                putString("connectionId", connectionId)
                putString("checkId", checkId)
                putBoolean("resumed", resumed)
                putString("mode", mode.wire)
                putString("access", access.wire)
            }
            is BankLinkResult.Exit -> with(result.exit) {
                putString("type", "exit")
                putString("reason", reason.wire)
                putString("step", step?.wire)
                putBoolean("resumed", resumed)
            }
        }
    }

    private fun map(result: DiditTransactionResult): WritableMap = Arguments.createMap().apply {
        putString("transactionId", result.transactionId)
        putString("status", result.status)
        // Without a required action the actionRequired key is left out rather than set to null.
        result.actionRequired?.let { action ->
            putMap("actionRequired", Arguments.createMap().apply {
                putString("type", action.type)
                putString("token", action.token)
            })
        }
    }

    /** The [Configuration] fields given in [map] by name; the others keep their defaults. */
    private fun configuration(map: ReadableMap?): Configuration? = map?.run {
        // Each absent or null key keeps the DEFAULT value. The camera name matches ignoring case,
        // so front gives FRONT, and an unknown name such as side falls back to the default BACK.
        val d = Configuration.DEFAULT
        Configuration(
            languageLocale = string("languageLocale")?.let(SupportedLanguage::fromCode),
            fontFamily = string("fontFamily"),
            loggingEnabled = bool("loggingEnabled") ?: d.loggingEnabled,
            showCloseButton = bool("showCloseButton") ?: d.showCloseButton,
            showExitConfirmation = bool("showExitConfirmation") ?: d.showExitConfirmation,
            showLanguageSelector = bool("showLanguageSelector") ?: d.showLanguageSelector,
            closeOnComplete = bool("closeOnComplete") ?: d.closeOnComplete,
            defaultDocumentCamera = string("defaultDocumentCamera")?.let { s -> CameraLens.values().firstOrNull { it.name.equals(s, ignoreCase = true) } } ?: d.defaultDocumentCamera,
            showDocumentCameraSwitchButton = bool("showDocumentCameraSwitchButton") ?: d.showDocumentCameraSwitchButton,
            showLivenessCameraSwitchButton = bool("showLivenessCameraSwitchButton") ?: d.showLivenessCameraSwitchButton,
        )
    }

    /**
     * A missing key and an explicit null both read as null, because hasKey and isNull are both
     * checked.
     */
    private fun ReadableMap.string(key: String) = if (hasKey(key) && !isNull(key)) getString(key) else null

    /**
     * Same rule as string: an absent or null key gives null, which configuration then replaces
     * with the default.
     */
    private fun ReadableMap.bool(key: String) = if (hasKey(key) && !isNull(key)) getBoolean(key) else null
}
