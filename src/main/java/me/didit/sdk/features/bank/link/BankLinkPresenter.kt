package me.didit.sdk.features.bank.link

import android.app.Activity
import android.content.Context
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.features.bank.link.ui.BankLinkActivity

/**
 * Owns the single-presentation slot: coordinator creation, replacement,
 * resume, `claimFlow`, foreground wrappers, and close propagation.
 */
internal object BankLinkPresenter : BankLinkAnalyticsSink {

    /** The one live Link flow, or null when no presentation is running. */
    private var coordinator: BankLinkCoordinator? = null

    /** The activity presentation token currently allowed to claim [coordinator]. */
    private var activePresentationId: Long? = null

    /** Monotonic across SDK lifetime so token values never repeat. */
    private var nextPresentationId = 0L

    /**
     * These four fields belong to the current coordinator and are always set and cleared together
     * with it.
     */
    private var scope: CoroutineScope? = null
    private var onEvent: ((BankLinkEvent) -> Unit)? = null
    private var onResult: ((BankLinkResult) -> Unit)? = null
    private var close: (() -> Unit)? = null

    /** True while canceling an old flow before installing a replacement. */
    private var replacing = false

    /** Shared persistence, opened once and kept across flows. */
    private var store: BankLinkStore? = null

    /**
     * Overrides for the store and transport used by new flows. When null,
     * the default store and transport are built.
     */
    @Volatile internal var storeFactory: ((Context) -> BankLinkStore)? = null

    @Volatile internal var transportFactory: ((Context, BankLinkLanguage) -> BankLinkTransport)? = null

    /** Fallback analytics used when no sink is set. */
    private val logging = LoggingBankLinkAnalytics()

    /** Start and present a fresh Link flow. Returns whether presentation began. */
    fun present(
        activity: Activity,
        token: String,
        language: Locale,
        explicitLanguage: SupportedLanguage?,
        hostOnEvent: (BankLinkEvent) -> Unit,
        hostOnResult: (BankLinkResult) -> Unit,
    ): Boolean {
        val context = DiditSdk.applicationContext ?: return false
        // Rejecting calls while `replacing` keeps a present() made from inside the old flow's
        // close callbacks from nesting inside the replacement.
        if (!canShowScreen(activity) || replacing) return false
        // Tear down first so the old activity's presentation id is cleared before a new one is
        // issued. Any late claimFlow() from the old activity then returns null.
        replaceExistingFlow()
        // Pre-increment, so the first token is 1 and a token is never reused.
        val presentationId = ++nextPresentationId
        activePresentationId = presentationId
        val flow = newCoordinator(context, explicitLanguage, presentationId)
        this.onEvent = hostOnEvent
        this.onResult = hostOnResult
        // Captures this flow, so a later close of a newer flow cannot dismiss this flow's screen.
        this.close = { BankLinkActivity.close(flow) }
        // present() may finish synchronously, for example by handing over a kept result. finish()
        // then clears `coordinator`, which is checked just below.
        flow.present(
            token = token,
            onEvent = { deliver(it, flow) },
            onResult = { finish(it, flow) },
        )
        // Launch the screen only if the flow is still live and no kept result was delivered
        // instead.
        if (!flow.didHandOverKeptResult && coordinator === flow) {
            BankLinkActivity.present(activity, language, presentationId)
        }
        return true
    }

    /** Resume on an explicit host call without replaying consent. */
    fun resume(
        activity: Activity,
        language: Locale,
        explicitLanguage: SupportedLanguage?,
        hostOnEvent: (BankLinkEvent) -> Unit,
        hostOnResult: (BankLinkResult) -> Unit,
    ): Boolean {
        val context = DiditSdk.applicationContext ?: return false
        // Unlike present(), resume never replaces a running flow.
        if (!canShowScreen(activity) || replacing || coordinator != null) return false
        val presentationId = ++nextPresentationId
        activePresentationId = presentationId
        val flow = newCoordinator(context, explicitLanguage, presentationId)
        // Captured before resume() because a synchronous finish() sets `scope` to null.
        val presentedScope = scope
        this.onEvent = hostOnEvent
        this.onResult = hostOnResult
        this.close = { BankLinkActivity.close(flow) }
        val resumed = flow.resume(
            onEvent = { deliver(it, flow) },
            onResult = { finish(it, flow) },
        )
        if (!resumed) {
            // finish() may already have cleared the state. Only clear it here if this flow is
            // still installed.
            if (coordinator === flow) {
                this.onEvent = null
                this.onResult = null
                this.close = null
                scope = null
                coordinator = null
                activePresentationId = null
            }
            presentedScope?.cancel()
            return false
        }
        if (!flow.didHandOverKeptResult && coordinator === flow) {
            BankLinkActivity.present(activity, language, presentationId)
        }
        return true
    }

    /**
     * Handle an incoming Link return deep link. Returns `true` only
     * when this SDK claimed the URL.
     */
    fun handleReturn(address: String): Boolean {
        // Any parseable return URL is claimed, even when no flow is live.
        val replay = BankLinkReturnUrl.parse(address) ?: return false
        val live = coordinator
        val resumeCode = replay.resumeCode
        if (resumeCode != null) {
            if (live != null) {
                live.resumeWithCode(resumeCode)
            } else {
                // With no live flow, the code is persisted so a later flow can pick it up. If the
                // SDK has no context, store() is null and the code is dropped.
                store()?.saveResumeCode(resumeCode)
            }
        } else {
            live?.handleReturn()
        }
        return true
    }

    /**
     * Move the one live flow to [BankLinkActivity] and invalidate
     * duplicate/late launch requests.
     */
    fun claimFlow(presentationId: Long): BankLinkCoordinator? {
        val live = coordinator ?: return null
        // Ids from replaced or finished presentations fail this check.
        if (presentationId != activePresentationId) return null
        return live
    }

    /** Forward background to the active flow if [source] owns it. */
    fun appDidEnterBackground(source: BankLinkCoordinator) {
        if (source === coordinator) source.appDidEnterBackground()
    }

    /** Forward foreground to the active flow if [source] owns it. */
    fun appWillEnterForeground(source: BankLinkCoordinator) {
        if (source === coordinator) source.appWillEnterForeground()
    }

    /** Forward close to the active flow if [source] owns it. */
    fun close(source: BankLinkCoordinator) {
        if (source === coordinator) source.close()
    }

    /** Close the current Link flow, if any. */
    fun closeCurrent() {
        coordinator?.close()
    }

    // ── BankLinkAnalyticsSink ───────────────────────────────────────────

    override fun track(name: String, properties: Map<String, Any>) {
        val sink = DiditBankLinkAnalytics.sink
        // The sink is read on every call, so setting or clearing it takes effect immediately.
        if (sink != null) sink(name, properties) else logging.track(name, properties)
    }

    /** The live coordinator. Null when no flow runs. */
    fun flow(): BankLinkCoordinator? = coordinator

    // ── internals ───────────────────────────────────────────────────────

    private fun canShowScreen(activity: Activity): Boolean =
        !activity.isFinishing && !activity.isDestroyed

    private fun replaceExistingFlow() {
        val oldCoordinator = coordinator ?: return
        val oldScope = scope
        val oldClose = close
        replacing = true
        try {
            oldCoordinator.close()
            // Closing may have finished the flow through finish(), which already cleared state,
            // dismissed the screen and cancelled the scope.
            if (coordinator !== oldCoordinator) return
            // On this path the old host callbacks are dropped without any result being delivered.
            onEvent = null
            onResult = null
            close = null
            scope = null
            coordinator = null
            activePresentationId = null
            oldClose?.invoke()
            oldScope?.cancel()
        } finally {
            replacing = false
        }
    }

    private fun newCoordinator(
        context: Context,
        explicitLanguage: SupportedLanguage?,
        presentationId: Long,
    ): BankLinkCoordinator {
        // SupervisorJob keeps one failed child from cancelling the flow's other coroutines.
        val created = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = created
        val persistence = storeFactory?.invoke(context.applicationContext)
            ?: PrefsBankLinkStore(context.applicationContext)
        // Each new flow replaces the shared store that store() returns.
        store = persistence
        val languageSettings = BankLinkLanguage(explicitLanguage)
        val transport = transportFactory?.invoke(context, languageSettings) ?: LinkBankApi(
            appId = context.packageName,
            explicitLanguage = { languageSettings.requestCode },
        )
        // Set after construction so the callback can reach the coordinator it belongs to.
        var flow: BankLinkCoordinator? = null
        val newFlow = BankLinkCoordinator(
            transport = transport,
            store = persistence,
            analytics = this,
            scope = created,
            bringToFront = {
                flow?.let {
                    // Passes the flow's own presentation id so the activity can claim it again.
                    BankLinkActivity.bringToFront(
                        context.applicationContext,
                        it,
                        presentationId,
                    )
                }
            },
            language = languageSettings,
        )
        flow = newFlow
        // Installed before present() or resume() runs, so callbacks during those calls pass the
        // identity checks.
        coordinator = newFlow
        return newFlow
    }

    /** The shared store, opened from the SDK context when no flow has opened it yet. */
    private fun store(): BankLinkStore? {
        store?.let { return it }
        val created = DiditSdk.applicationContext?.let { PrefsBankLinkStore(it.applicationContext) }
        store = created
        return created
    }

    /** Deliver an event only while [source] is the live flow. */
    private fun deliver(event: BankLinkEvent, source: BankLinkCoordinator) {
        if (source !== coordinator) return
        onEvent?.invoke(event)
    }

    /** Clear the session and call the host callback exactly once. */
    private fun finish(result: BankLinkResult, source: BankLinkCoordinator) {
        // Results from replaced flows are ignored.
        if (source !== coordinator) return
        val deliverResult = onResult
        val dismiss = close
        val releasedScope = scope
        onEvent = null
        onResult = null
        close = null
        scope = null
        coordinator = null
        activePresentationId = null
        // Callbacks are cleared first, then the screen is dismissed and the scope cancelled, and
        // the host is called last. That way a host that presents again from onResult sees an empty
        // slot.
        dismiss?.invoke()
        releasedScope?.cancel()
        deliverResult?.invoke(result)
    }
}
