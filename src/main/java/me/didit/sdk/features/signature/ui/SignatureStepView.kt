/*
 * Runs the signature step as a Compose view plus a controller that holds its state. The view draws
 * one screen per SignatureScreen value from the controller's state and forwards every button to a
 * controller action. The controller sends requests through its transport. Each answer either
 * carries a new receipt, which screenOf and show turn into the next screen, or a step advance for
 * the host. The flow is: status, intro, review of each document (fields, then consent), summary,
 * then either a simple signature or a sent code, and finally signing, signed and proceed. State
 * and adoptDraft are Compose state that the controller replaces by copy, so every write redraws
 * the screen.
 */
package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.features.signature.SignatureActions
import me.didit.sdk.features.signature.SignatureAdoptDraft
import me.didit.sdk.features.signature.SignatureAdoption
import me.didit.sdk.features.signature.SignatureAnswer
import me.didit.sdk.features.signature.SignatureApi
import me.didit.sdk.features.signature.SignatureCodeError
import me.didit.sdk.features.signature.SignatureCoordinator
import me.didit.sdk.features.signature.SignatureFailure
import me.didit.sdk.features.signature.SignatureFieldError
import me.didit.sdk.features.signature.SignatureFieldProblem
import me.didit.sdk.features.signature.SignatureFieldType
import me.didit.sdk.features.signature.SignatureFieldValue
import me.didit.sdk.features.signature.SignatureFields
import me.didit.sdk.features.signature.SignatureFile
import me.didit.sdk.features.signature.SignatureFormField
import me.didit.sdk.features.signature.SignaturePagesLoader
import me.didit.sdk.features.signature.SignaturePdfState
import me.didit.sdk.features.signature.SignatureReceipt
import me.didit.sdk.features.signature.SignatureScreen
import me.didit.sdk.features.signature.SignatureSendIssue
import me.didit.sdk.features.signature.SignatureSignIssue
import me.didit.sdk.features.signature.SignatureState
import me.didit.sdk.features.signature.SignatureTransport
import me.didit.sdk.features.signature.keepAdoption
import me.didit.sdk.features.signature.mark
import me.didit.sdk.features.signature.missing
import me.didit.sdk.features.signature.problem
import me.didit.sdk.features.signature.steps
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.LabeledField
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfHead
import me.didit.sdk.ui.components.VfMark
import me.didit.sdk.ui.components.VfScreen
import me.didit.sdk.ui.components.VfSmall
import me.didit.sdk.ui.flow.rememberRetained
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Signature step: a retained [SignatureController] loads the signing session, and each
 * [SignatureScreen] is drawn from its [SignatureState]. Step advances go to [onSignatureFailed]
 * (the host's step-response handler), failures that end the step to [onShowError], and a session
 * without documents to [onUnsupported].
 */
@Composable
internal fun SignatureStepView(
    currentStep: Int,
    totalSteps: Int,
    onCancel: (() -> Unit)?,
    onSignatureFailed: (NextStepResponse) -> Unit,
    onUnsupported: () -> Unit,
    onShowError: (SignatureFailure) -> Unit,
) {
    // rememberUpdatedState lets the lambdas installed once in the effect below call whatever
    // callbacks the host passed most recently, even after recompositions that pass new ones.
    val advanced by rememberUpdatedState(onSignatureFailed)
    val unsupported by rememberUpdatedState(onUnsupported)
    val failed by rememberUpdatedState(onShowError)
    // The scope uses Main.immediate, so the controller's coroutines resume on the main thread and
    // its state writes happen there.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // SignatureController takes a CoroutineScope, so the factory's argument is that scope; the
    // controller is reached through retained.value.
    val retained = rememberRetained(scope.coroutineContext) { SignatureController(it) }
    val c = retained.value
    // Callbacks are installed before start runs, so even the first status answer can reach the
    // host. Start is wrapped in retained.startOnce keyed by Unit, while the effect itself re-runs
    // whenever the controller instance changes.
    LaunchedEffect(c) {
        c.onAdvance = { advanced(it) }
        c.onUnsupported = { unsupported() }
        c.onFailure = { failed(it) }
        retained.startOnce(Unit) { c.start() }
    }
    // Reading c.state here subscribes this composable to every state copy the controller makes.
    val s = c.state
    val receipt = s.receipt
    val header: @Composable () -> Unit = {
        FeatureStepsHeader(step = currentStep + 1, totalSteps = totalSteps, onClose = onCancel, modifier = Modifier.padding(start = 4.dp, top = 16.dp, end = 4.dp))
    }
    // level indexes the three-entry resource lists below: 0 is simple, 1 advanced, 2 qualified.
    // simple is tested before qualified, so a receipt flagged both counts as simple. A missing
    // receipt also gives 0.
    val level = when {
        receipt == null || receipt.simple -> 0
        receipt.qualified -> 2
        else -> 1
    }
    // Until a receipt exists, or while loading, only a spinner shows. The early return lets
    // everything below treat receipt as non-null.
    if (receipt == null || s.screen == SignatureScreen.LOADING) {
        return VfScreen(header = header, actions = emptyList(), center = true) { FlowSpinner() }
    }
    // docs serves both as the plural quantity and as the formatted argument in the strings below.
    val docs = receipt.documents.size
    when (s.screen) {
        // Start shows a loading state while busy and opens the first unconsented document through
        // startReview.
        SignatureScreen.INTRO -> VfScreen(
            header = header,
            actions = listOf(VfAction(stringResource(R.string.didit_signature_intro_start), loading = s.busy, onClick = c::startReview)),
        ) {
            // The plural resource is picked by level, then formatted with the document count. For
            // example, 2 documents at level 1 use the advanced text in its plural form for 2.
            VfHead(
                title = stringResource(R.string.didit_signature_intro_title),
                description = pluralStringResource(
                    listOf(R.plurals.didit_signature_intro_description_simple_generic, R.plurals.didit_signature_intro_description_advanced_generic, R.plurals.didit_signature_intro_description_qualified_generic)[level],
                    docs, docs,
                ),
            )
            // One line per document: its title and its page count as a plural.
            receipt.documents.forEach { doc ->
                VfSmall("${doc.title} · ${pluralStringResource(R.plurals.didit_signature_pages, doc.pages, doc.pages)}")
            }
        }

        // Review needs per-document local state, so it lives in its own composable.
        SignatureScreen.REVIEW -> ReviewScreen(c, s, receipt, header)

        // Simple receipts sign directly with signSimple; the others first request a code with
        // signWithCode. The button stays disabled until final consent is given.
        SignatureScreen.SUMMARY -> VfScreen(
            header = header,
            actions = listOf(
                VfAction(
                    stringResource(if (receipt.simple) R.string.didit_signature_summary_cta_simple else R.string.didit_signature_summary_cta),
                    enabled = s.finalConsent, loading = s.busy,
                    onClick = if (receipt.simple) c::signSimple else c::signWithCode,
                ),
            ),
            footerTop = (s.signIssue ?: s.sendIssue)?.let { issue ->
                {
                    // signIssue wins over sendIssue. Offline from either enum shares one message,
                    // and NAME has its own. Any other value, such as UNAVAILABLE, falls back to
                    // the generic unavailable text.
                    VfSmall(
                        stringResource(
                            when (issue) {
                                SignatureSignIssue.NAME -> R.string.didit_signature_summary_name_error
                                SignatureSignIssue.OFFLINE, SignatureSendIssue.OFFLINE -> R.string.didit_signature_summary_issue_offline
                                else -> R.string.didit_signature_summary_issue_unavailable
                            },
                        ),
                        color = FlowColors.current.dangerText,
                    )
                }
            },
        ) {
            // The description plural is keyed by document count and switches wording for simple
            // receipts.
            VfHead(
                title = stringResource(R.string.didit_signature_summary_title),
                description = pluralStringResource(
                    if (receipt.simple) R.plurals.didit_signature_summary_description_simple else R.plurals.didit_signature_summary_description,
                    docs, docs,
                ),
            )
            // Each document is listed as read and agreed, since reaching the summary requires
            // consent on every one.
            receipt.documents.forEach { doc ->
                VfSmall("${doc.title} · ${stringResource(R.string.didit_signature_summary_read_agreed)}")
            }
            // The name field appears only when the receipt requires a signer name. Editing it
            // clears any name issue through editSignerName.
            if (receipt.signerNameRequired) {
                LabeledField(
                    label = stringResource(R.string.didit_signature_summary_name_label),
                    value = s.fullName,
                    onValueChange = c::editSignerName,
                    placeholder = stringResource(R.string.didit_signature_summary_name_placeholder),
                )
            }
            // The final consent checkbox locks while a request runs, and its wording follows
            // level.
            SignatureConsent(
                checked = s.finalConsent,
                enabled = !s.busy,
                onChange = c::setFinalConsent,
                text = stringResource(
                    listOf(R.string.didit_signature_summary_consent_simple, R.string.didit_signature_summary_consent_advanced, R.string.didit_signature_summary_consent_qualified)[level],
                ),
            )
        }

        // The typed code lives in local remembered state, not in the controller. It persists while
        // this branch stays composed and starts empty each time the code screen is entered anew.
        SignatureScreen.CODE -> {
            var code by remember { mutableStateOf("") }
            // Invalid uses attemptsLeft for its plural, and Expired uses the receipt's
            // sendsRemaining; a missing count becomes 0 in both. No error gives null, which clears
            // the field's error.
            val error = when (val e = s.codeError) {
                is SignatureCodeError.Invalid -> (e.attemptsLeft ?: 0).let { pluralStringResource(R.plurals.didit_signature_code_invalid, it, it) }
                SignatureCodeError.Expired -> (receipt.sendsRemaining ?: 0).let { pluralStringResource(R.plurals.didit_signature_code_expired, it, it) }
                SignatureCodeError.CheckUnavailable -> stringResource(R.string.didit_signature_summary_issue_unavailable)
                null -> null
            }
            // Submit is enabled once the code is non-blank and shows checkingCode rather than
            // busy. Resend is disabled while any other request is busy.
            VfScreen(
                header = header,
                actions = listOf(
                    VfAction(pluralStringResource(R.plurals.didit_signature_code_submit, docs, docs), enabled = code.isNotBlank(), loading = s.checkingCode) { c.submitCode(code) },
                    VfAction(stringResource(R.string.didit_signature_code_resend), FlowButtonKind.QUIET, enabled = !s.busy, onClick = c::resendCode),
                ),
            ) {
                // The validity minutes are computed at composition, so the shown number changes
                // only when this screen recomposes.
                VfHead(
                    title = stringResource(R.string.didit_signature_code_title),
                    description = minutesLeft(receipt).let { pluralStringResource(R.plurals.didit_signature_code_validity, it, it) },
                )
                // Every keystroke clears a shown code error. clearCodeError writes state only when
                // an error is actually set.
                LabeledField(
                    label = stringResource(R.string.didit_signature_code_label),
                    value = code,
                    onValueChange = { code = it; c.clearCodeError() },
                    error = error,
                    keyboardType = KeyboardType.Number,
                    testTag = CODE_TAG,
                )
            }
        }

        // Signing has no actions; the controller polls the status until the stage moves on.
        SignatureScreen.SIGNING -> VfScreen(header = header, actions = emptyList(), center = true) {
            FlowSpinner()
            VfHead(
                title = stringResource(R.string.didit_signature_signing_title),
                description = stringResource(
                    listOf(R.string.didit_signature_signing_description_simple, R.string.didit_signature_signing_description_advanced, R.string.didit_signature_signing_description_qualified)[level],
                ),
            )
        }

        // Continue calls proceed, which hands the next step to the host.
        SignatureScreen.SIGNED -> VfScreen(
            header = header,
            center = true,
            actions = listOf(VfAction(stringResource(R.string.didit_common_continue), loading = s.busy, onClick = c::continueToNextStep)),
        ) {
            VfMark(R.drawable.didit_ic_vf_check, FlowMarkTone.OK)
            // Sandbox receipts get their own description, whatever their level.
            VfHead(
                title = stringResource(R.string.didit_signature_signed_title),
                description = stringResource(
                    if (receipt.sandbox) R.string.didit_signature_signed_description_sandbox
                    else listOf(R.string.didit_signature_signed_description_simple, R.string.didit_signature_signed_description_advanced, R.string.didit_signature_signed_description_qualified)[level],
                ),
            )
            SignatureField(receipt)
            // The email note appears only when the receipt says a signed copy is emailed.
            if (receipt.emailsSignedCopy) VfSmall(stringResource(R.string.didit_signature_signed_email_note))
        }

        // Reopen calls reviewAgain, which restarts at the intro. Continue is disabled while the
        // reopen request is busy.
        SignatureScreen.DECLINED -> VfScreen(
            header = header,
            center = true,
            actions = listOf(
                VfAction(stringResource(R.string.didit_signature_declined_reopen), loading = s.busy, onClick = c::reviewAgain),
                VfAction(stringResource(R.string.didit_common_continue), FlowButtonKind.SECONDARY, enabled = !s.busy, onClick = c::continueToNextStep),
            ),
        ) {
            // A neutral mark is used here, not an error tone.
            VfMark(R.drawable.didit_ic_vf_x, FlowMarkTone.NEUTRAL)
            VfHead(
                title = stringResource(R.string.didit_signature_declined_title),
                description = stringResource(R.string.didit_signature_declined_description),
            )
        }

        // The stages that end the step without a screen of their own were handed to onShowError.
        else -> VfScreen(header = header, actions = emptyList(), center = true) { FlowSpinner() }
    }
    // The adopt sheet is drawn on top of whichever screen is showing whenever adoptDraft is set.
    // With no current document, both needs flags are false.
    c.adoptDraft?.let { draft ->
        val doc = s.document
        SignatureAdoptSheet(
            signerName = receipt.signerName,
            adoption = receipt.adoption,
            needsSignature = doc?.fields.orEmpty().any { it.type == SignatureFieldType.SIGNATURE },
            needsInitials = doc?.fields.orEmpty().any { it.type == SignatureFieldType.INITIALS },
            onAdopt = c::adopt,
            onDismiss = c::dismissAdopt,
            draft = draft,
        )
    }
}

/** The document under review: the viewer, then the active field's panel or the consent and signing actions. */
@Composable
private fun ReviewScreen(c: SignatureController, s: SignatureState, receipt: SignatureReceipt, header: @Composable () -> Unit) {
    // Without a current document, the review draws nothing.
    val doc = s.document ?: return
    // Reading and consent belong to this document only.
    var read by remember(doc.id) { mutableStateOf(false) }
    // Both flags are keyed by doc.id, so opening another document resets them to false.
    var agreed by remember(doc.id) { mutableStateOf(false) }
    // When reading to the end is not required, consent is open at once. Otherwise it opens only
    // after the viewer reports the end was reached.
    val mayConsent = read || !receipt.requireReadToEnd
    // A null field means no field is active, so the consent and sign actions show in place of a
    // field panel.
    val field = s.field
    Column(Modifier.fillMaxSize().background(ThemeManager.background)) {
        header()
        // The viewer takes all the height left by the header and bottom panel. Its retry reloads
        // the PDF through retryDocument.
        SignatureDocumentViewer(
            pdf = s.pdf,
            title = doc.title,
            field = { SignatureField(receipt) },
            onReadToEnd = { read = true },
            onReadyChange = {},
            onRetry = c::retryDocument,
            modifier = Modifier.weight(1f),
            fields = SignatureViewerFields(field, zoomHint = false) {},
            compact = true,
        )
        // position is a 1-based pair, or null when the field is not among the steps. For example,
        // the third of five steps gives 3 to 5. A pending draft wins over the saved text. The
        // missing count shows only after signDocument has set showMissing.
        if (field != null) {
            val steps = doc.steps
            val id = field.id
            SignatureFieldPanelView(
                SignatureFieldPanel(
                    field = field,
                    position = steps.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { it + 1 to steps.size },
                    title = fieldTitle(field),
                    text = s.drafts[id] ?: field.text.orEmpty(),
                    mark = s.marks[id],
                    image = null,
                    adopted = receipt.adoption != null,
                    locked = field.text,
                    error = s.fieldError?.takeIf { it.fieldId == id }?.problem,
                    missing = if (s.showMissing) doc.missing.size else 0,
                    ready = true,
                    busy = s.busy,
                    needsSignature = doc.fields.any { it.type == SignatureFieldType.SIGNATURE },
                    needsInitials = doc.fields.any { it.type == SignatureFieldType.INITIALS },
                ),
                c,
            )
        } else {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The box shows as checked only while consent is allowed. The sign button uses the
                // same condition and passes both read and agreed to signDocument.
                SignatureConsent(checked = agreed && mayConsent, enabled = mayConsent && !s.busy, onChange = { agreed = it })
                PrimaryButton(
                    stringResource(R.string.didit_signature_review_sign),
                    { c.signDocument(read, agreed) },
                    Modifier.fillMaxWidth().height(47.dp),
                    enabled = agreed && mayConsent,
                    loading = s.busy,
                )
                // Decline needs no consent and goes straight to the transport.
                SecondaryButton(
                    text = stringResource(R.string.didit_signature_review_decline),
                    onClick = c::decline,
                    modifier = Modifier.fillMaxWidth().height(47.dp),
                )
            }
        }
    }
}

/** Whole minutes until the sent code expires, rounded up. */
private fun minutesLeft(receipt: SignatureReceipt): Int =
    receipt.codeExpiresAtMillis?.let { ((it - System.currentTimeMillis() + 59_999) / 60_000).toInt().coerceAtLeast(0) } ?: 0

/** Test tag of the code input. */
const val CODE_TAG = "signature-code"

/**
 * Drives the signing session through [transport]: holds the [SignatureState] the screens read and
 * answers the [SignatureActions] they send.
 */
internal class SignatureController(
    private val scope: CoroutineScope,
    private val transport: SignatureTransport = SignatureApi,
    private val loader: SignaturePagesLoader = SignaturePagesLoader(SignatureCoordinator()),
) : SignatureActions {
    /**
     * The whole screen state is one immutable snapshot replaced by copy. Only the controller can
     * write it.
     */
    var state by mutableStateOf(SignatureState())
        private set
    /**
     * A non-null draft opens the adopt sheet; adopt and dismissAdopt both clear it.
     */
    override var adoptDraft: SignatureAdoptDraft? by mutableStateOf(null)
        private set
    /**
     * Until the view installs them, these callbacks do nothing.
     */
    var onAdvance: (NextStepResponse) -> Unit = {}
    var onUnsupported: () -> Unit = {}
    var onFailure: (SignatureFailure) -> Unit = {}

    /**
     * The signer is rebuilt on each use from the current session token (an empty string if none)
     * and the receipt's signerId. That id is null until the first receipt arrives.
     */
    private val signer get() = SignatureTransport.Signer(ApiClient.sessionToken.orEmpty(), state.receipt?.signerId)
    /**
     * The device's default zone id goes with every code send and signature.
     */
    private val timeZone get() = TimeZone.getDefault().id

    /**
     * The status request also serves as the poll target while signing; its receipt is routed
     * through screenOf and show.
     */
    fun start() = call({ transport.status(signer) }) { show(screenOf(it)) }

    override fun retry() = start()

    /**
     * Review starts at the first document without consent. When all documents are consented,
     * indexOfFirst gives -1, which is coerced to the first document. For example, consented [true,
     * false, true] opens index 1.
     */
    override fun startReview() {
        val docs = state.receipt?.documents.orEmpty()
        openDocument(docs.indexOfFirst { !it.consented }.coerceAtLeast(0))
    }

    /**
     * Pages of a loaded PDF are closed before the switch. The new document starts with its first
     * missing field active and with no drafts, errors or missing highlight.
     */
    override fun openDocument(index: Int) {
        state.pages()?.close()
        val doc = state.receipt?.documents?.getOrNull(index) ?: return
        state = state.copy(
            screen = SignatureScreen.REVIEW, documentIndex = index, pdf = SignaturePdfState.Loading,
            activeField = doc.missing.firstOrNull()?.id, fieldError = null, showMissing = false, drafts = emptyMap(),
        )
        // Opening always triggers a fresh PDF download.
        retryDocument()
    }

    override fun retryDocument() {
        val doc = state.document ?: return
        state = state.copy(pdf = SignaturePdfState.Loading)
        // A step advance from the download goes to the host. A failed fetch, or a loader that
        // throws, leaves Failed, which the viewer offers to retry. Ready keeps the file's sha256
        // for later saves and consent.
        scope.launch {
            val file = transport.document(signer, doc.id).getOrNull()
            if (file is SignatureFile.StepAdvanced) return@launch onAdvance(file.response)
            val pages = file?.let { runCatching { loader(it) }.getOrNull() }
            state = state.copy(pdf = if (pages != null) SignaturePdfState.Ready(pages, (file as SignatureFile.Pdf).sha256) else SignaturePdfState.Failed)
        }
    }

    override fun selectField(id: String) {
        state = state.copy(activeField = id, fieldError = null)
    }

    /**
     * at is -1 when the active field is not a step, so a step of +1 lands on the first one.
     * Results are clamped: with 4 steps, moving +1 from index 3 stays at 3.
     */
    override fun moveField(step: Int) {
        val steps = state.document?.steps.orEmpty()
        if (steps.isEmpty()) return
        val at = steps.indexOfFirst { it.id == state.activeField }
        selectField(steps[(at + step).coerceIn(0, steps.lastIndex)].id)
    }

    /**
     * Drafts stay local until nextField saves them. Each edit revalidates, so the error follows
     * the text as it is typed.
     */
    override fun editField(id: String, text: String) {
        val field = state.document?.fields?.firstOrNull { it.id == id } ?: return
        state = state.copy(
            drafts = state.drafts + (id to text),
            fieldError = field.problem(text)?.let { SignatureFieldError(id, it) },
        )
    }

    /**
     * A checkbox saves immediately with its value inverted. advance=false keeps it as the active
     * field.
     */
    override fun toggleField(id: String) {
        val field = state.document?.fields?.firstOrNull { it.id == id } ?: return
        save(field, SignatureFieldValue.Checked(!field.checked), advance = false)
    }

    /** Adopts a mark, places the current one, or checks and saves the typed value, then moves on. */
    override fun nextField() {
        // Without an active field or receipt, nothing happens.
        val field = state.field ?: return
        val receipt = state.receipt ?: return
        val adoption = receipt.adoption
        when {
            // Read-only fields and checkboxes need no save here, so they simply move on to the
            // document's first missing field.
            field.readOnly || field.type == SignatureFieldType.CHECKBOX -> afterSave(state.document?.missing)
            // A signature or initials field with no adopted mark opens the adopt sheet; adopt then
            // calls nextField again.
            field.type.isMark() && adoption == null -> openAdopt()
            // The adopted mark is rendered as initials or a full signature, depending on the field
            // type.
            field.type.isMark() -> save(field, SignatureFieldValue.Mark(adoption?.mark(field.type == SignatureFieldType.INITIALS, receipt.signerName)))
            else -> {
                val text = state.drafts[field.id] ?: field.text.orEmpty()
                // A blank required field gives REQUIRED before the field's own check runs.
                val problem = if (text.isBlank() && field.required) SignatureFieldProblem.REQUIRED else field.problem(text)
                when {
                    problem != null -> state = state.copy(fieldError = SignatureFieldError(field.id, problem))
                    // A save is sent only when the text differs from the stored value. The value
                    // is trimmed, and blank becomes null.
                    text != field.text.orEmpty() -> save(field, SignatureFieldValue.Text(text.trim().ifEmpty { null }))
                    else -> afterSave(state.document?.missing)
                }
            }
        }
    }

    override fun openAdopt() {
        adoptDraft = SignatureAdoptDraft()
    }

    override fun dismissAdopt() {
        adoptDraft = null
    }

    /**
     * The adoption is kept on the local receipt before nextField runs again, so the mark branch
     * now places it.
     */
    override fun adopt(adoption: SignatureAdoption) {
        adoptDraft = null
        state = state.copy(receipt = state.receipt?.copy(adoption = adoption))
        nextField()
    }

    /** Saves one field's value; a refusal shows under the field, and [advance] moves to the next missing one. */
    private fun save(field: SignatureFormField, value: SignatureFieldValue, advance: Boolean = true) {
        // The document hash comes from the receipt, or else from the loaded PDF. Before the PDF is
        // ready it falls back to an empty string.
        val doc = state.document ?: return
        val mark = (value as? SignatureFieldValue.Mark)?.mark
        // Save errors stay under the field rather than ending the step. A server validation
        // problem wins, then a missing-field code maps to REQUIRED, and anything else maps to
        // CONNECTION.
        call(
            { transport.saveFields(signer, doc.id, doc.sha256 ?: state.sha(), listOf(field.id to value)) },
            onError = { e ->
                val text = (value as? SignatureFieldValue.Text)?.text
                val problem = SignatureFields.invalid(e, field, text)
                    ?: SignatureFieldProblem.REQUIRED.takeIf { SignatureFields.missing(e) != null }
                    ?: SignatureFieldProblem.CONNECTION
                state = state.copy(fieldError = SignatureFieldError(field.id, problem))
            },
        ) { receipt ->
            state = state.copy(
                marks = if (mark != null) state.marks + (field.id to mark) else state.marks,
                drafts = state.drafts - field.id,
                fieldError = null,
            )
            // The next missing field is taken from the fresh receipt's copy of the current
            // document.
            if (advance) afterSave(receipt.documents.getOrNull(state.documentIndex)?.missing)
        }
    }

    /**
     * With nothing missing, the active field becomes null and the consent panel shows. showMissing
     * stays on only while fields are still missing.
     */
    private fun afterSave(missing: List<SignatureFormField>?) {
        state = state.copy(activeField = missing?.firstOrNull()?.id, showMissing = state.showMissing && !missing.isNullOrEmpty())
    }

    /** Records reading and consent for the document, then reviews the next one or sums up. */
    override fun signDocument(readToEnd: Boolean, consent: Boolean) {
        val doc = state.document ?: return
        // Consent is blocked while fields are missing. The first missing field is selected and
        // flagged REQUIRED, and the missing count is shown.
        doc.missing.firstOrNull()?.let { first ->
            state = state.copy(showMissing = true, activeField = first.id, fieldError = SignatureFieldError(first.id, SignatureFieldProblem.REQUIRED))
            return
        }
        call({ transport.consent(signer, doc.id, doc.sha256 ?: state.sha(), readToEnd, consent) }) { receipt ->
            val next = state.documentIndex + 1
            // The fresh receipt's document count decides whether there is another document to
            // review or whether to go to the summary.
            if (next < receipt.documents.size) openDocument(next) else state = state.copy(screen = SignatureScreen.SUMMARY)
        }
    }

    override fun setFinalConsent(agreed: Boolean) {
        state = state.copy(finalConsent = agreed)
    }

    override fun editSignerName(text: String) {
        state = state.copy(fullName = text, signIssue = null)
    }

    override fun signWithCode() {
        // hasFields tells the code request whether the documents carried form fields; a missing
        // receipt counts as false.
        val fields = state.receipt?.hasFields == true
        state = state.copy(sendIssue = null)
        // Send failures are shown on the summary instead of the host error screen. IOException
        // maps to OFFLINE, and anything else maps to UNAVAILABLE.
        call({ transport.sendCode(signer, fields, timeZone) }, onError = { e ->
            state = state.copy(sendIssue = if (e is IOException) SignatureSendIssue.OFFLINE else SignatureSendIssue.UNAVAILABLE)
        }) { state = state.copy(screen = SignatureScreen.CODE, codeError = null) }
    }

    /**
     * A resend follows the same path, so success clears any code error on the code screen.
     */
    override fun resendCode() = signWithCode()

    override fun signSimple() {
        val receipt = state.receipt ?: return
        // The name is checked locally before any request. A cleaned name is sent only when the
        // receipt requires one, and null is sent otherwise.
        if (receipt.signerNameRequired && !SignatureFields.isValidName(state.fullName)) {
            state = state.copy(signIssue = SignatureSignIssue.NAME)
            return
        }
        val name = SignatureFields.cleanName(state.fullName).takeIf { receipt.signerNameRequired }
        call({ transport.signSimple(signer, name, timeZone) }, onError = { e ->
            val code = (e as? ApiException)?.errorCode
            state = state.copy(
                signIssue = when {
                    // Server-side name errors map to the same NAME issue as the local check.
                    code == SignatureFields.NAME_REQUIRED || code == SignatureFields.NAME_TOO_LONG -> SignatureSignIssue.NAME
                    e is IOException -> SignatureSignIssue.OFFLINE
                    else -> SignatureSignIssue.UNAVAILABLE
                },
            )
        }) { show(screenOf(it)) }
    }

    override fun submitCode(code: String) {
        // Without a challenge id there is nothing to check the code against.
        val challenge = state.receipt?.challengeId ?: return
        // checkingCode is kept apart from busy so that only the submit button shows loading.
        state = state.copy(checkingCode = true, codeError = null)
        call({ transport.sign(signer, challenge, code.trim(), timeZone) }, onError = { e ->
            val api = e as? ApiException
            state = state.copy(
                checkingCode = false,
                codeError = when (api?.statusCode) {
                    // A 400 means a wrong code, with attempts_remaining read only when it is a
                    // JSON primitive. A 410 means the code expired. Any other failure, including
                    // non-API errors, shows as unavailable.
                    400 -> SignatureCodeError.Invalid(api.responseBody?.get("attempts_remaining")?.takeIf { it.isJsonPrimitive }?.asInt)
                    410 -> SignatureCodeError.Expired
                    else -> SignatureCodeError.CheckUnavailable
                },
            )
        }) {
            state = state.copy(checkingCode = false)
            show(screenOf(it))
        }
    }

    override fun clearCodeError() {
        if (state.codeError != null) state = state.copy(codeError = null)
    }

    override fun decline() {
        val doc = state.document ?: return
        // declining is set for the duration of the request and cleared on both outcomes.
        state = state.copy(declining = true)
        call({ transport.decline(signer, doc.id) }, onError = { state = state.copy(declining = false) }) {
            state = state.copy(declining = false)
            show(screenOf(it))
        }
    }

    /** Reopens a declined session and starts its review over. */
    override fun reviewAgain() = call({ transport.reopen(signer) }) { state = state.copy(screen = SignatureScreen.INTRO, finalConsent = false) }

    /**
     * proceed answers with the next step directly, so this bypasses call. Any failure goes to the
     * host through failureOf.
     */
    override fun continueToNextStep() {
        state = state.copy(busy = true)
        scope.launch {
            transport.proceed(signer)
                .onSuccess { state = state.copy(busy = false); onAdvance(it) }
                .onFailure { state = state.copy(busy = false); onFailure(failureOf(it)) }
        }
    }

    /** The screen a receipt's stage asks for. */
    private fun screenOf(receipt: SignatureReceipt): SignatureScreen = when {
        // Order matters: a changed document wins over a decline, and a decline wins over a
        // signature. Otherwise the stage string is matched to an enum name ignoring case, so
        // "review" gives REVIEW. An unknown stage gives INTRO.
        receipt.documentChanged -> SignatureScreen.CHANGED
        receipt.declinedByPerson -> SignatureScreen.DECLINED
        receipt.signedAtMillis != null -> SignatureScreen.SIGNED
        else -> SignatureScreen.entries.firstOrNull { it.name.equals(receipt.stage, ignoreCase = true) } ?: SignatureScreen.INTRO
    }

    private fun show(screen: SignatureScreen) {
        // Without a receipt nothing is shown. A receipt without documents goes to the host as
        // unsupported, whatever the screen.
        val receipt = state.receipt ?: return
        when {
            receipt.documents.isEmpty() -> onUnsupported()
            screen == SignatureScreen.REVIEW -> startReview()
            // The code screen needs a challenge id. Without one, the summary shows so a new code
            // can be sent.
            screen == SignatureScreen.CODE && receipt.challengeId == null -> state = state.copy(screen = SignatureScreen.SUMMARY)
            // EXPIRED is also in ENDING, so it must be checked first to get its own failure; the
            // other ending stages report SERVER.
            screen == SignatureScreen.EXPIRED -> onFailure(SignatureFailure.EXPIRED)
            screen in ENDING -> onFailure(SignatureFailure.SERVER)
            else -> {
                state = state.copy(screen = screen)
                // The signature is being applied: the status is asked again until it settles.
                if (screen == SignatureScreen.SIGNING) scope.launch { delay(SignatureApi.SIGNING_POLL_MS); start() }
            }
        }
    }

    /**
     * Runs [request]; a fresh receipt keeps the adopted mark and goes to [onReceipt], a step advance
     * to the host, and a failure to [onError] (by default, the host's error screen).
     */
    private fun call(
        request: suspend () -> Result<SignatureAnswer>,
        onError: ((Throwable) -> Unit)? = null,
        onReceipt: (SignatureReceipt) -> Unit,
    ) {
        // busy is set before launching and cleared on either outcome before any handler runs, so
        // handlers can set it again.
        state = state.copy(busy = true)
        scope.launch {
            request().onSuccess { answer ->
                state = state.copy(busy = false)
                when (answer) {
                    is SignatureAnswer.StepAdvanced -> onAdvance(answer.response)
                    is SignatureAnswer.Attempt -> {
                        // The receipt is stored before onReceipt runs, so handlers such as show
                        // read the new one.
                        val receipt = keepAdoption(answer.receipt, state.receipt)
                        state = state.copy(receipt = receipt)
                        onReceipt(receipt)
                    }
                }
            }.onFailure { e ->
                state = state.copy(busy = false)
                // When onError is given, it returns Unit, which is non-null, so the host is told
                // only when no onError was passed.
                onError?.invoke(e) ?: onFailure(failureOf(e))
            }
        }
    }

    private fun failureOf(e: Throwable): SignatureFailure = when {
        // 401 or forbidden means the session expired. Other API errors mean a server failure, and
        // anything else, such as an IOException, counts as a connection failure.
        e is ApiException && (e.statusCode == 401 || e.isForbidden) -> SignatureFailure.EXPIRED
        e is ApiException -> SignatureFailure.SERVER
        else -> SignatureFailure.CONNECTION
    }

    /**
     * Pages and hash exist only once the PDF is Ready; the hash is empty otherwise.
     */
    private fun SignatureState.pages() = (pdf as? SignaturePdfState.Ready)?.pages
    private fun SignatureState.sha() = (pdf as? SignaturePdfState.Ready)?.sha256.orEmpty()

    /**
     * The set of stages that end the step and show is checked against.
     */
    private companion object {
        /** Stages that end the step. */
        val ENDING = setOf(SignatureScreen.FAILED, SignatureScreen.EXPIRED, SignatureScreen.CHANGED, SignatureScreen.ENDED, SignatureScreen.TOO_LARGE)
    }
}
