package me.didit.sdk.features.questionnaire

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.features.questionnaire.utils.ConditionEvaluator
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidationError
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Coordinator for the Questionnaire flow.
 */
internal class QuestionnaireCoordinator {

    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    /**
     * Callback invoked with the raw [NextStepResponse] after a successful submit.
     * When set, the coordinator does NOT handle step transitions internally.
     */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    private val job = Job()
    /**
     * The scope runs on the main thread. After cleanup cancels job, coroutines launched through it
     * are cancelled at once, so goNext and sendAgain no longer submit.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // --- State flows ---

    private val _questionnaire = MutableStateFlow<Questionnaire?>(null)
    val questionnaire: StateFlow<Questionnaire?> = _questionnaire.asStateFlow()

    private val _answers = MutableStateFlow<Map<String, QuestionnaireAnswerValue>>(emptyMap())
    val answers: StateFlow<Map<String, QuestionnaireAnswerValue>> = _answers.asStateFlow()

    /**
     * UUIDs of questions whose current answer was auto-detected from the user's country.
     * Removed when the user manually edits the question or moves past it with Next.
     */
    private val _detectedCountryAnswers = MutableStateFlow<Set<String>>(emptySet())
    val detectedCountryAnswers: StateFlow<Set<String>> = _detectedCountryAnswers.asStateFlow()

    private val _currentSectionIndex = MutableStateFlow(0)
    val currentSectionIndex: StateFlow<Int> = _currentSectionIndex.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _validationErrors = MutableStateFlow<List<QuestionnaireValidationError>>(emptyList())
    val validationErrors: StateFlow<List<QuestionnaireValidationError>> = _validationErrors.asStateFlow()

    /**
     * Inline per-field errors keyed by `QuestionnaireQuestion.uuid`.
     * Cleared per-question when the user edits that field, and entirely on
     * section navigation.
     */
    private val _fieldErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val fieldErrors: StateFlow<Map<String, String>> = _fieldErrors.asStateFlow()

    /**
     * Question uuid the screen should scroll to first when fieldErrors changes.
     * Reset to null when that field is edited or the field errors are cleared.
     */
    private val _scrollTargetFieldId = MutableStateFlow<String?>(null)
    val scrollTargetFieldId: StateFlow<String?> = _scrollTargetFieldId.asStateFlow()

    /**
     * Counter incremented every time validation produces a scroll target.
     * Lets the screen react to repeat failures even when `scrollTargetFieldId`
     * lands on the same uuid as the previous attempt.
     */
    private val _validationNonce = MutableStateFlow(0)
    val validationNonce: StateFlow<Int> = _validationNonce.asStateFlow()

    private val _submitState = MutableStateFlow(QuestionnaireSubmitState.IDLE)
    val submitState: StateFlow<QuestionnaireSubmitState> = _submitState.asStateFlow()

    // --- Graph computed properties ---

    /**
     * Resolved visible node IDs from the graph.
     * Returns null if no graph is present (legacy/no-branching path).
     * Returns a Set<String> of node IDs when the graph is present.
     */
    @JvmSynthetic
    fun getVisibleNodeIds(): Set<String>? {
        val questionnaire = _questionnaire.value ?: return null
        val graph = questionnaire.graph ?: return null
        return ConditionEvaluator.getVisibleNodeIds(
            graph = graph,
            answers = getAnswersByNodeId(),
            unconfirmedNodeIds = getUnconfirmedNodeIds()
        )
    }

    /**
     * Maps nodeId -> answer by matching question.nodeId -> answer UUID -> nodeId.
     * Used to evaluate branch conditions against node IDs.
     */
    @JvmSynthetic
    fun getAnswersByNodeId(): Map<String, QuestionnaireAnswerValue> {
        val questionnaire = _questionnaire.value ?: return emptyMap()
        val result = mutableMapOf<String, QuestionnaireAnswerValue>()
        for (section in questionnaire.sections) {
            for (question in section.items) {
                // Questions without a nodeId are left out. If two questions share a nodeId, the
                // later one's answer wins.
                question.nodeId?.let { nodeId ->
                    _answers.value[question.uuid]?.let { answer ->
                        result[nodeId] = answer
                    }
                }
            }
        }
        return result
    }

    /**
     * Node IDs whose current answers were auto-detected from the country field.
     * Used by branch resolution.
     */
    @JvmSynthetic
    fun getUnconfirmedNodeIds(): Set<String> {
        val questionnaire = _questionnaire.value ?: return emptySet()
        val result = mutableSetOf<String>()
        for (section in questionnaire.sections) {
            for (question in section.items) {
                val nodeId = question.nodeId ?: continue
                // Membership is checked by question uuid and the node id is reported, so questions
                // without a nodeId never count as unconfirmed.
                if (question.uuid in detectedCountryAnswers.value) {
                    result.add(nodeId)
                }
            }
        }
        return result
    }

    /**
     * Sections filtered to only include questions reachable through the graph.
     * If no graph is present, returns all sections unchanged.
     * Section headers (`section_header` elements) are converted into section boundaries.
     */
    @JvmSynthetic
    fun getReachableSections(): List<QuestionnaireSection> {
        val questionnaire = _questionnaire.value ?: return emptyList()
        val graph = questionnaire.graph ?: return questionnaire.sections
        val visibleIds = getVisibleNodeIds() ?: return questionnaire.sections

        // Walk the graph from startNode, collecting visible node IDs in order.
        val orderedNodeIds = mutableListOf<String>()

        var nodeId: String? = graph.startNode
        val visited = mutableSetOf<String>()

        // The visited set stops the walk on a cycle in the graph. A node id missing from
        // graph.nodes also ends it, so a bad next link cuts off everything after it.
        while (nodeId != null && nodeId !in visited) {
            // Nodes not in visibleIds are still walked through, following their next link or
            // branch, but they get no place in the ordered list.
            if (nodeId in visibleIds) {
                orderedNodeIds.add(nodeId)
            }
            visited.add(nodeId)

            val node = graph.nodes[nodeId] ?: break
            if (!node.hasBranches) {
                nodeId = node.next
            } else {
                // When this returns false the walk stops at this node. Nodes behind this branch
                // are left out of the sections until the call returns true for the current answers
                // and unconfirmed node ids.
                val blockingUnconfirmed = ConditionEvaluator.hasConfirmedBranchAnswers(
                    nodeId = nodeId,
                    node = node,
                    answers = getAnswersByNodeId(),
                    unconfirmedNodeIds = getUnconfirmedNodeIds()
                )
                if (!blockingUnconfirmed) {
                    break
                }
                nodeId = ConditionEvaluator.getNextNodeId(
                    currentNodeId = nodeId,
                    nodes = graph.nodes,
                    answers = getAnswersByNodeId()
                )
            }
        }

        // Map nodeIds to their API questions
        val flatQuestions = mutableMapOf<String, QuestionnaireQuestion>()
        for (section in questionnaire.sections) {
            for (question in section.items) {
                // If two questions share a nodeId, the later one replaces the earlier here.
                question.nodeId?.let { flatQuestions[it] = question }
            }
        }

        // Build sections by walking ordered node IDs, splitting at section header nodes.
        // A header's title and description apply to the section that follows it.
        val result = mutableListOf<QuestionnaireSection>()
        // Questions that come before the first header form a section that takes the
        // questionnaire's own title and description.
        var title: String? = questionnaire.title
        var description: String? = questionnaire.description
        var currentGroup = mutableListOf<QuestionnaireQuestion>()

        for (nid in orderedNodeIds) {
            val node = graph.nodes[nid] ?: continue
            if (node.elementType == QuestionType.SECTION_HEADER) {
                // An empty group is never emitted. With header A, then header B, then q1, the
                // result is one section titled by B, and A's title is dropped.
                if (currentGroup.isNotEmpty()) {
                    result.add(
                        QuestionnaireSection(
                            uuid = UUID.randomUUID().toString(),
                            title = title,
                            description = description,
                            items = currentGroup.toList()
                        )
                    )
                }
                title = node.title
                description = node.description
                currentGroup = mutableListOf()
            } else {
                // Non-header nodes with no API question carrying that nodeId are skipped.
                flatQuestions[nid]?.let { question ->
                    currentGroup.add(question.mergingGraphNode(node))
                }
            }
        }
        if (currentGroup.isNotEmpty()) {
            result.add(
                QuestionnaireSection(
                    uuid = UUID.randomUUID().toString(),
                    title = title,
                    description = description,
                    items = currentGroup.toList()
                )
            )
        }

        // If the walk produced no question sections, fall back to the API sections. Keep those
        // with at least one graph-visible question or one display-only item.
        if (result.isEmpty()) {
            return questionnaire.sections.filter { section ->
                section.items.any { q ->
                    (q.nodeId?.let { it in visibleIds } == true) || q.type.isDisplayOnly
                }
            }
        }

        return result
    }

    /** UUIDs of the currently visible questions in the current section */
    private fun currentQuestionIds(): List<String> {
        return getVisibleQuestions().map { it.uuid }
    }

    /**
     * The section at the current index, if any.
     */
    @JvmSynthetic
    fun getCurrentSection(): QuestionnaireSection? {
        // Reachable sections are rebuilt on every call, with no caching. A caller that needs
        // several of these values pays for the graph walk each time.
        val sections = getReachableSections()
        val idx = _currentSectionIndex.value
        return if (idx in sections.indices) sections[idx] else null
    }

    /**
     * Visible questions in the current section, filtered by condition evaluation.
     */
    @JvmSynthetic
    fun getVisibleQuestions(): List<QuestionnaireQuestion> {
        val section = getCurrentSection() ?: return emptyList()
        val questionnaire = _questionnaire.value

        // Visibility is checked again per question against the graph, on top of the reachability
        // walk.
        return section.items.filter { question ->
            ConditionEvaluator.isQuestionVisible(
                question = question,
                graph = questionnaire?.graph,
                answers = getAnswersByNodeId(),
                visibleNodeIds = getVisibleNodeIds()
            )
        }
    }

    /**
     * Whether the current section is the first section.
     */
    @JvmSynthetic
    fun isFirstSection(): Boolean = _currentSectionIndex.value == 0

    /**
     * Whether the current section is the last section.
     */
    @JvmSynthetic
    fun isLastSection(): Boolean = _currentSectionIndex.value >= getReachableSections().size - 1

    /**
     * Total number of sections.
     */
    @JvmSynthetic
    fun getTotalSections(): Int = getReachableSections().size

    /**
     * When there's only one visible question per section across all sections,
     * the questionnaire should auto-advance on answer selection (no Next button).
     */
    @JvmSynthetic
    fun isOneQuestionPerPage(): Boolean {
        val sections = getReachableSections()
        // A single section never counts as one-question-per-page, even if it holds only one
        // question.
        if (sections.size <= 1) return false
        // Only PARAGRAPH items are left out of the count. Any other display-only type still counts
        // as a question here.
        return sections.all { section ->
            section.items.count { it.type != QuestionType.PARAGRAPH } == 1
        }
    }

    /**
     * Map from question uuid -> QuestionnaireQuestion for validation lookups
     * and elementProperties access, built from the reachable sections.
     */
    @JvmSynthetic
    fun getQuestionsMap(): Map<String, QuestionnaireQuestion> {
        val map = mutableMapOf<String, QuestionnaireQuestion>()
        for (section in getReachableSections()) {
            for (question in section.items) {
                map[question.uuid] = question
            }
        }
        return map
    }

    /**
     * Initialize coordinator state.
     */
    fun start() {
        // Everything is reset here. With no session step data the questionnaire is null, and every
        // getter returns empty or null.
        val stepData = DiditSdk.sessionStepData
        _questionnaire.value = stepData?.questionnaire
        _answers.value = emptyMap()
        _detectedCountryAnswers.value = emptySet()
        _currentSectionIndex.value = 0
        _validationErrors.value = emptyList()
        _errorMessage.value = null
        // Clear stale per-field errors and any pending scroll target from a
        // prior attempt — the screen drives its scroll-into-view off
        // scrollTargetFieldId, so leaving a non-null value here would
        // re-trigger a scroll on every visit.
        clearFieldErrors()

        val currentQuestionnaire = _questionnaire.value
        if (me.didit.sdk.core.utils.SdkLogger.isEnabled) {
            android.util.Log.i("DiditSDK", "[QuestionnaireCoordinator] start() - questionnaire: ${currentQuestionnaire?.questionnaireId}, sections: ${currentQuestionnaire?.sections?.size ?: 0}, graph: ${currentQuestionnaire?.graph != null}")
        }
        // Dump all sections and items for debugging
        if (me.didit.sdk.core.utils.SdkLogger.isEnabled) {
            currentQuestionnaire?.sections?.forEachIndexed { si, section ->
                android.util.Log.i("DiditSDK", "[QuestionnaireCoordinator] section[$si]: title='${section.title}', items=${section.items.size}")
                section.items.forEachIndexed { ii, item ->
                    android.util.Log.i("DiditSDK", "[QuestionnaireCoordinator]   item[$ii]: uuid=${item.uuid}, nodeId=${item.nodeId}, type=${item.type.value}, title='${item.title}'")
                }
            }
        }
        // Dump graph for debugging
        currentQuestionnaire?.graph?.let { graph ->
            if (me.didit.sdk.core.utils.SdkLogger.isEnabled) {
                android.util.Log.i("DiditSDK", "[QuestionnaireCoordinator] graph: startNode=${graph.startNode}, nodes=${graph.nodes.size}")
                graph.nodes.forEach { (id, node) ->
                    android.util.Log.i("DiditSDK", "[QuestionnaireCoordinator]   node[$id]: type=${node.elementType.value}, next=${node.next}, branches=${node.branches?.size ?: 0}")
                }
            }
        }
        if (me.didit.sdk.core.utils.SdkLogger.isEnabled) {
            // The graph walk here only runs when logging is enabled.
            android.util.Log.i("DiditSDK", "[QuestionnaireCoordinator] reachableSections: ${getReachableSections().size}, visibleQuestions: ${getVisibleQuestions().size}")
        }
    }

    /**
     * Navigate back to the previous section.
     */
    @JvmSynthetic
    fun goBack() {
        // This does nothing on the first section. The index is not clamped against the reachable
        // sections when going back.
        if (_currentSectionIndex.value > 0) {
            _validationErrors.value = emptyList()
            _errorMessage.value = null
            // Going back to a prior section means any existing field errors
            // no longer apply to the current view.
            clearFieldErrors()
            _currentSectionIndex.value -= 1
        }
    }

    /**
     * Validate the current section, then navigate forward or submit.
     *
     * Visible questions of the current section are removed from
     * `detectedCountryAnswers`; if that changes which questions are visible,
     * the section is re-validated and the user stays on it.
     */
    @JvmSynthetic
    fun goNext(context: Context) {
        // Pressing Next confirms the country answers shown on this page. Those node ids stop
        // counting as unconfirmed, which can open up branches that were held back.
        if (_detectedCountryAnswers.value.isNotEmpty()) {
            val visibleIds = currentQuestionIds()
            _detectedCountryAnswers.value = _detectedCountryAnswers.value - visibleIds.toSet()
            // This compares lists, so a change in order alone also counts as a change. In that
            // case the user stays on the section and sees errors for the newly visible set.
            if (currentQuestionIds() != visibleIds) {
                // Branch visibility changed — re-validate with the new visible set
                validateCurrentSection(context)
                return
            }
        }

        // Validate current section
        if (!validateCurrentSection(context)) return

        // isLastSection uses >=, so an index past the end still leads to submit instead of moving
        // forward.
        if (isLastSection()) {
            scope.launch {
                submit(context)
            }
        } else {
            _currentSectionIndex.value += 1
            _validationErrors.value = emptyList()
            _errorMessage.value = null
            clearFieldErrors()

            // Clamp section index if it exceeds reachable sections after forward navigation
            val maxIdx = getReachableSections().size - 1
            if (_currentSectionIndex.value > maxIdx) {
                // maxOf keeps the index at 0 when no sections are reachable, where maxIdx is -1.
                _currentSectionIndex.value = maxOf(0, maxIdx)
            }
        }
    }

    /**
     * Validate the current section. Returns true if all valid.
     */
    private fun validateCurrentSection(context: Context): Boolean {
        // No current section, for example an index out of range, counts as valid.
        val section = getCurrentSection() ?: return true
        val errors = QuestionnaireValidator.validateSectionFields(
            section = section,
            answers = _answers.value,
            graph = _questionnaire.value?.graph,
            visibleNodeIds = getVisibleNodeIds(),
            context = context
        )
        // The validator returns (question uuid, error) pairs. The uuid feeds the field error map
        // and the error feeds the list.
        _validationErrors.value = errors.map { it.second }
        applyFieldErrors(errors, context)

        if (errors.isNotEmpty()) {
            if (me.didit.sdk.core.utils.SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[QuestionnaireCoordinator] Validation failed: ${errors.size} errors")
            }
            return false
        }
        return true
    }

    /**
     * Validate all reachable sections and jump to the first invalid one,
     * so that submit failures land the user on the section that actually
     * contains the bad field — and then scroll to it via [scrollTargetFieldId]
     * from the screen.
     */
    private fun validateAll(context: Context): Boolean {
        val questionnaire = _questionnaire.value ?: return true
        val sections = getReachableSections()
        val collectedErrors = mutableListOf<QuestionnaireValidationError>()
        var firstInvalidSection: Int? = null
        var firstInvalidErrors: List<Pair<String, QuestionnaireValidationError>> = emptyList()

        for ((index, section) in sections.withIndex()) {
            // visibleNodeIds is recomputed for each section, although answers do not change inside
            // this loop.
            val errors = QuestionnaireValidator.validateSectionFields(
                section = section,
                answers = _answers.value,
                graph = questionnaire.graph,
                visibleNodeIds = getVisibleNodeIds(),
                context = context
            )
            if (errors.isNotEmpty()) {
                collectedErrors.addAll(errors.map { it.second })
                if (firstInvalidSection == null) {
                    firstInvalidSection = index
                    firstInvalidErrors = errors
                }
            }
        }

        _validationErrors.value = collectedErrors

        val target = firstInvalidSection
        if (target != null) {
            // Only the first invalid section's errors become field errors and the scroll target.
            // validationErrors still holds the errors of every section.
            if (_currentSectionIndex.value != target) {
                _currentSectionIndex.value = target
            }
            applyFieldErrors(firstInvalidErrors, context)
            return false
        }
        clearFieldErrors()
        return true
    }

    /**
     * Project `[(uuid, error)]` into the per-field map and the scroll target.
     * Only the first error per field is kept.
     */
    private fun applyFieldErrors(
        pairs: List<Pair<String, QuestionnaireValidationError>>,
        context: Context
    ) {
        // LinkedHashMap keeps the validator's order. If a uuid appears twice, its first message
        // wins.
        val map = LinkedHashMap<String, String>()
        for ((uuid, error) in pairs) {
            if (!map.containsKey(uuid)) {
                map[uuid] = error.getMessage(context)
            }
        }
        _fieldErrors.value = map
        // Per-field messages replace the global error banner.
        _errorMessage.value = null
        // Bump the nonce so the screen reacts even when the target uuid is
        // identical to the previous attempt — see [validationNonce] docs.
        val firstTarget = pairs.firstOrNull()?.first
        _scrollTargetFieldId.value = firstTarget
        // The nonce only moves when there is a target. A call with no errors clears the target
        // without a bump.
        if (firstTarget != null) {
            _validationNonce.value = _validationNonce.value + 1
        }
    }

    /** Wipe all per-field errors. Called on start, section navigation and successful validation. */
    private fun clearFieldErrors() {
        _fieldErrors.value = emptyMap()
        _scrollTargetFieldId.value = null
    }

    /**
     * Submit questionnaire answers to the API.
     */
    private suspend fun submit(context: Context) {
        val questionnaire = _questionnaire.value
        if (questionnaire == null) {
            _errorMessage.value = context.getString(me.didit.sdk.R.string.didit_error_unknown)
            return
        }

        // validateAll already routes the user to the first invalid section and
        // populates the per-field error map. Just bail out and let the screen render.
        if (!validateAll(context)) return

        // This is checked after validation, so a missing session shows its message only once every
        // section is valid.
        val sessionToken = ApiClient.sessionToken
        if (sessionToken == null) {
            _errorMessage.value = context.getString(me.didit.sdk.R.string.didit_upload_error_no_session)
            return
        }

        // isSubmitting is set only after validation and the token check pass. Every branch of the
        // fold below sets it back to false.
        _isSubmitting.value = true
        _errorMessage.value = null

        // This reports the submit attempt before the request. The failure paths report again with
        // true and a message.
        EventService.questionnaireSubmitted(questionnaire.questionnaireId, false)

        val result = QuestionnaireApiClient.submitQuestionnaire(
            sessionToken = sessionToken,
            questionnaireId = questionnaire.questionnaireId,
            answers = _answers.value,
            questionsMap = getQuestionsMap(),
            context = context
        )

        result.fold(
            onSuccess = { response ->
                // When callback is set, delegate step handling to the caller.
                if (onResponse != null) {
                    _isSubmitting.value = false
                    onResponse?.invoke(response)
                    return
                }

                // Cache updated questionnaire into the session step data
                val updatedQuestionnaire = response.questionnaire
                if (updatedQuestionnaire != null) {
                    val tempLanguage = DiditSdk.languageCode
                    val modelQuestionnaire = Questionnaire.from(updatedQuestionnaire, tempLanguage)
                    val existingStepData = DiditSdk.sessionStepData
                    // Without existing step data the returned questionnaire is dropped, but
                    // onComplete is still called below.
                    if (existingStepData != null) {
                        val updatedStepData = existingStepData.withUpdatedQuestionnaire(modelQuestionnaire)
                        DiditSdk.updateSessionStepData(updatedStepData)
                    }
                }

                _isSubmitting.value = false
                onComplete?.invoke(response.nextStepEnum)
            },
            onFailure = { error ->
                _isSubmitting.value = false

                // The questionnaire is no longer available for this session.
                if ((error as? ApiException)?.errorCode == "session_questionnaire_unavailable") {
                    _submitState.value = QuestionnaireSubmitState.UNAVAILABLE
                    EventService.questionnaireSubmitted(
                        questionnaire.questionnaireId,
                        true,
                        error.message
                    )
                    return@fold
                }

                // Connection failures leave a blocking, manually retryable state;
                // otherwise the current step is refreshed to see whether the
                // submission was received.
                when (StepRecovery.classify(error)) {
                    StepRecovery.PostFailureOutcome.CONNECTION_FAILED -> {
                        _submitState.value = QuestionnaireSubmitState.NOT_RECEIVED
                    }
                    StepRecovery.PostFailureOutcome.RECOVER_SESSION -> {
                        _submitState.value = QuestionnaireSubmitState.CHECKING
                        // This suspends submit until the refresh returns. A null result falls
                        // through to the error message below.
                        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess(
                            "questionnaire_submit"
                        )
                        val currentStep = refreshed?.currentStep
                        // The state is reset from CHECKING before the outcome is known. Every
                        // branch below sets its own final state.
                        _submitState.value = QuestionnaireSubmitState.IDLE

                        // The session has moved to another step, so the submission is treated as
                        // received.
                        if (currentStep != null && currentStep != SessionCurrentStep.QUESTIONNAIRE) {
                            onComplete?.invoke(currentStep)
                            return@fold
                        }
                        // The session is still on the questionnaire, so the user gets the
                        // NOT_RECEIVED state and retries through sendAgain.
                        if (currentStep == SessionCurrentStep.QUESTIONNAIRE) {
                            _submitState.value = QuestionnaireSubmitState.NOT_RECEIVED
                            return@fold
                        }
                        val errorMsg = error.message ?: context.getString(me.didit.sdk.R.string.didit_error_unknown)
                        _errorMessage.value = errorMsg
                        EventService.questionnaireSubmitted(questionnaire.questionnaireId, true, errorMsg)
                    }
                    StepRecovery.PostFailureOutcome.REPORT_ERROR -> {
                        // Other failure. Surface raw message and let the user retry.
                        val errorMsg = error.message ?: context.getString(me.didit.sdk.R.string.didit_error_unknown)
                        _errorMessage.value = errorMsg
                        EventService.questionnaireSubmitted(questionnaire.questionnaireId, true, errorMsg)
                    }
                }
            }
        )
    }

    /**
     * Update an answer for a specific question UUID.
     *
     * Any manual edit also removes the question from the auto-detected set.
     */
    @JvmSynthetic
    fun updateAnswer(uuid: String, value: QuestionnaireAnswerValue) {
        // Manual edit clears the auto-detection lock.
        if (uuid in _detectedCountryAnswers.value) {
            _detectedCountryAnswers.value = _detectedCountryAnswers.value - uuid
        }

        // The map is copied instead of changed in place. A StateFlow only emits when the new value
        // is not equal to the old one.
        val updated = _answers.value.toMutableMap()
        updated[uuid] = value
        _answers.value = updated

        // Clear inline validation errors for this question so editing a field
        // instantly removes its error label.
        if (_fieldErrors.value.containsKey(uuid)) {
            // The same copy is made here so subscribers see the removal.
            val cleared = _fieldErrors.value.toMutableMap()
            cleared.remove(uuid)
            _fieldErrors.value = cleared
        }
        if (_scrollTargetFieldId.value == uuid) {
            _scrollTargetFieldId.value = null
        }

        // Clear validation errors for the same field name
        val question = getQuestionsMap()[uuid]
        if (question != null) {
            // Errors are matched by question title, not uuid. Editing one question also clears
            // Required, MissingAdditionalText and InvalidFormat errors of any other question with
            // the same title. Other error types stay until the next validation.
            _validationErrors.value = _validationErrors.value.filterNot { error ->
                when (error) {
                    is QuestionnaireValidationError.Required -> error.fieldName == question.title
                    is QuestionnaireValidationError.MissingAdditionalText -> error.fieldName == question.title
                    is QuestionnaireValidationError.InvalidFormat -> error.fieldName == question.title
                    else -> false
                }
            }
        }
    }

    /**
     * Pre-fill [uuid] with [country] (when the question is still empty) and
     * mark it as detected. Re-applies the country when the user has not yet
     * confirmed (manually edited) the question.
     */
    @JvmSynthetic
    fun applyDetectedCountry(uuid: String, country: String?) {
        // A null country leaves both the answer and the detected set unchanged.
        if (country == null) return

        val current = _answers.value[uuid]
        val isEmpty = current == null || current.isEmpty
        val isAutoFilled = uuid in _detectedCountryAnswers.value

        // A country is written only when the answer is empty or still auto-filled. An answer the
        // user has edited is never overwritten.
        if (isEmpty || isAutoFilled) {
            // updateAnswer removes uuid from the detected set, so it has to be added back after
            // that call; swapping these two lines would leave a pre-filled answer marked as
            // confirmed by the user.
            updateAnswer(uuid, QuestionnaireAnswerValue.Text(country))
            _detectedCountryAnswers.value = _detectedCountryAnswers.value + uuid
        }
    }

    /**
     * Get an answer for a specific question UUID.
     */
    @JvmSynthetic
    fun getAnswer(uuid: String): QuestionnaireAnswerValue? {
        return _answers.value[uuid]
    }

    /**
     * Whether a question is required, considering requiredIf conditions.
     */
    @JvmSynthetic
    fun isQuestionRequired(question: QuestionnaireQuestion): Boolean {
        return ConditionEvaluator.isFieldRequired(
            staticRequired = question.isRequired,
            requiredIf = question.requiredIf,
            answers = getAnswersByNodeId()
        )
    }

    /**
     * Clear the current error message.
     */
    @JvmSynthetic
    fun dismissError() {
        _errorMessage.value = null
    }

    /**
     * Retry submission after the user pressed "Send again" on the
     * [QuestionnaireSubmitState.NOT_RECEIVED] state.
     */
    @JvmSynthetic
    fun sendAgain(context: Context) {
        // Transition out of NOT_RECEIVED before firing the submit.
        _submitState.value = QuestionnaireSubmitState.IDLE
        // The state is already IDLE before this coroutine starts, so the screen leaves
        // NOT_RECEIVED right away.
        scope.launch {
            submit(context)
        }
    }

    /**
     * Cleanup when the coordinator is no longer needed.
     */
    @JvmSynthetic
    fun cleanup() {
        job.cancel()
    }
}
