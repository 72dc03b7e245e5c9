package me.didit.sdk.core.localization

import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Resolves configured copy overrides into the SDK's `didit_*` string
 * identifiers. Canonical override keys are mapped onto every identifier
 * they target, and the `{appName}`, `{stepIndex}` and `{stepTotal}`
 * placeholders are interpolated for the current session.
 */
object CopyOverrides {

    const val DEFAULT_APP_NAME = "Didit"

    /**
     * Canonical override key -> every `didit_*` string identifier it
     * targets. One key can map to more than one identifier when the same
     * copy appears under several identifiers; the resolved value is written
     * to all of them.
     */
    val keyMap: Map<String, List<String>> = mapOf(
        // Welcome
        "welcome.title" to listOf("didit_start_title"),
        "welcome.subtitle" to listOf("didit_start_subtitle"),
        "welcome.cta" to listOf("didit_start_continue", "didit_flow_start"),
        // welcome.step.* keys also own a step position for {stepIndex}.
        "welcome.step.document" to listOf("didit_feature_id_verification", "didit_flow_row_id_title"),
        "welcome.step.selfie" to listOf("didit_feature_face_verification", "didit_flow_row_selfie_title", "didit_flow_row_selfie_only_title"),
        "welcome.step.questionnaire" to listOf("didit_feature_questionnaire", "didit_flow_row_questions_title"),
        // Document select screen
        "document.select.title" to listOf("didit_document_select_title"),
        "document.select.subtitle" to listOf("didit_document_select_subtitle"),
        "document.select.countryLabel" to listOf("didit_document_country_label"),
        "document.select.privacyNote" to listOf("didit_document_info_protection"),
        "document.select.cta" to listOf("didit_document_take_photo_front"),
        "document.type.idCard" to listOf("didit_document_type_id_card"),
        "document.type.passport" to listOf("didit_document_type_passport"),
        // Document capture screen
        "document.capture.title" to listOf("didit_document_camera_front_title", "didit_doc_capture_front_title"),
        "document.capture.hint1" to listOf("didit_document_camera_recommendation_1"),
        "document.capture.hint2" to listOf("didit_document_camera_recommendation_2"),
        "document.capture.hint3" to listOf("didit_document_camera_recommendation_3"),
        "document.capture.holdStill" to listOf("didit_instruction_hold_still"),
        "document.capture.description" to listOf("didit_doc_choice_body"),
        "document.capture.takePhotoDescription" to listOf("didit_doc_choice_take_detail"),
        "document.capture.uploadPhotoDescription" to listOf("didit_doc_choice_upload_detail"),
        "document.capture.chooseNote" to listOf("didit_doc_choice_note"),
        "document.capture.scanInstruction" to listOf("didit_document_camera_front_instruction", "didit_doc_hint_fit_card"),
        // Face intro screen
        "selfie.intro.title" to listOf("didit_face_intro_title"),
        "selfie.intro.subtitle" to listOf("didit_face_intro_description"),
        "selfie.intro.hint1" to listOf("didit_face_intro_tip_light_title"),
        "selfie.intro.hint2" to listOf("didit_face_intro_tip_face_title"),
        "selfie.intro.cta" to listOf("didit_face_intro_continue"),
        // Questionnaire screen
        "questionnaire.back" to listOf("didit_questionnaire_back"),
        "questionnaire.submit" to listOf("didit_questionnaire_submit"),
        // Completion
        "done.submitted.title" to listOf("didit_done_pending_title", "didit_flow_result_submitted_title"),
        "done.submitted.description" to listOf("didit_done_pending_description", "didit_flow_result_submitted_text"),
        "done.cta" to listOf("didit_done_continue", "didit_done_return", "didit_flow_result_back"),
        // Shared
        "common.continue" to listOf("didit_common_continue", "didit_feature_transition_continue"),
        "common.cancel" to listOf("didit_common_cancel"),
        "common.retry" to listOf("didit_common_try_again", "didit_face_upload_retry"),
        "common.takePhoto" to listOf("didit_document_take_photo_front", "didit_doc_choice_take"),
        "common.uploadPhoto" to listOf("didit_document_choose_from_device", "didit_doc_choice_upload"),
        "common.loading" to listOf("didit_common_loading", "didit_upload_uploading", "didit_document_ai_uploading")
    )

    /**
     * Which flow step a canonical key belongs to. A `{stepIndex}` token is
     * only resolved for keys listed here (or `welcome.*` keys); otherwise
     * the override is skipped.
     */
    private val stepOwner: Map<String, SessionCurrentStep> = mapOf(
        "welcome.step.document" to SessionCurrentStep.OCR,
        "welcome.step.selfie" to SessionCurrentStep.FACE,
        "welcome.step.questionnaire" to SessionCurrentStep.QUESTIONNAIRE,
        "document.select.title" to SessionCurrentStep.OCR,
        "document.select.subtitle" to SessionCurrentStep.OCR,
        "document.select.cta" to SessionCurrentStep.OCR,
        "document.capture.title" to SessionCurrentStep.OCR,
        "document.capture.description" to SessionCurrentStep.OCR,
        "document.capture.takePhotoDescription" to SessionCurrentStep.OCR,
        "document.capture.uploadPhotoDescription" to SessionCurrentStep.OCR,
        "document.capture.chooseNote" to SessionCurrentStep.OCR,
        "document.capture.scanInstruction" to SessionCurrentStep.OCR,
        "selfie.intro.title" to SessionCurrentStep.FACE,
        "selfie.intro.subtitle" to SessionCurrentStep.FACE,
        "selfie.intro.cta" to SessionCurrentStep.FACE,
        "questionnaire.back" to SessionCurrentStep.QUESTIONNAIRE,
        "questionnaire.submit" to SessionCurrentStep.QUESTIONNAIRE
    )

    /**
     * Resolved `didit_*` identifier -> final string for the current
     * session, or an empty map when nothing is configured or resolvable.
     */
    @Volatile
    var active: Map<String, String> = emptyMap()
        /**
         * This is written only by apply and clear.
         */
        private set

    /**
     * Collapses [features] into the ordered sequence of user-facing steps:
     *  - `FINISHED` and every backend-only step are skipped;
     *  - all face steps together count as one slot;
     *  - known steps appear once each.
     */
    fun frontFacingSteps(features: List<String>): List<SessionCurrentStep> {
        val result = mutableListOf<SessionCurrentStep>()
        val seenUnknown = mutableSetOf<String>()
        for (raw in features) {
            val step = SessionCurrentStep.from(raw)
            // These are filtered before deduplication, so they never take a slot or shift later
            // step positions.
            if (step == SessionCurrentStep.FINISHED || step.isBackendOnly) continue
            when (step) {
                SessionCurrentStep.UNKNOWN -> {
                    // Steps this build doesn't know: deduplicated by raw string
                    // so distinct unknown steps each keep a slot.
                    if (seenUnknown.add(raw)) result.add(step)
                }
                else -> {
                    when {
                        // The first face step claims the single face slot, and every later face
                        // step is dropped. For example, two face steps followed by OCR give [face,
                        // OCR], so the step total is 2.
                        step.isFaceStep() -> if (result.any { it.isFaceStep() }) continue
                        // Known steps keep the position of their first occurrence, and repeats are
                        // dropped.
                        step in result -> continue
                    }
                    result.add(step)
                }
            }
        }
        return result
    }

    /** Resolves [overrides] for the current session and stores the result in [active]. */
    fun apply(
        overrides: Map<String, Map<String, String>>?,
        language: SupportedLanguage,
        appName: String?,
        features: List<String>
    ) {
        // The whole map is swapped in one @Volatile write, so readers see either the previous map
        // or the complete new one.
        active = resolve(overrides, language, appName, features)
    }

    /** Drops all resolved overrides. */
    fun clear() {
        // After this, every string falls back to its bundled default until apply runs again.
        active = emptyMap()
    }

    /**
     * Resolves [overrides] (keyed by language code) for [language] into a
     * `didit_*`-keyed map.
     */
    fun resolve(
        overrides: Map<String, Map<String, String>>?,
        language: SupportedLanguage,
        appName: String?,
        features: List<String>
    ): Map<String, String> {
        // A null map, or no entry for this language code, yields an empty map before any step
        // collapsing or interpolation runs.
        val translations = overrides?.get(language.code).orEmpty()
        if (translations.isEmpty()) return emptyMap()

        // Steps are computed once per resolve call and shared by every key's interpolation, so all
        // keys see the same positions and total.
        val steps = frontFacingSteps(features)
        val out = mutableMapOf<String, String>()
        // Apply common.* keys first so a more specific key targeting the
        // same `didit_*` identifier wins regardless of map iteration order.
        val ordered = translations.entries.sortedByDescending { (key, _) ->
            key.startsWith("common.")
        }
        for ((key, template) in ordered) {
            // Keys absent from keyMap are ignored.
            val targets = keyMap[key] ?: continue
            // A null result skips the key entirely, so any value an earlier `common.*` key wrote
            // to the same identifier stays in place.
            val interpolated = interpolate(template, key, appName, steps) ?: continue
            // Later keys overwrite earlier ones. For example, `common.takePhoto` and
            // `document.select.cta` both target `didit_document_take_photo_front`, and because of
            // the ordering above the `document.select.cta` text is the one kept.
            for (field in targets) {
                out[field] = interpolated
            }
        }
        return out
    }

    /**
     * Interpolates `{appName}`/`{stepIndex}`/`{stepTotal}` in [template] for
     * [canonicalKey]. Null means "leave the bundled default alone" for this
     * key — either a step index couldn't be resolved, or a `{stepTotal}`
     * template has no steps to count.
     */
    private fun interpolate(
        template: String,
        canonicalKey: String,
        appName: String?,
        steps: List<SessionCurrentStep>
    ): String? {
        var out = template
        if ("{appName}" in out) {
            // If appName is null, empty or only whitespace, DEFAULT_APP_NAME is substituted
            // instead.
            val clean = appName?.trim().orEmpty()
            out = out.replace("{appName}", clean.ifEmpty { DEFAULT_APP_NAME })
        }
        // `{stepTotal}` is checked before `{stepIndex}`. A template containing both returns null
        // on an empty step list before any owner lookup.
        if ("{stepTotal}" in out) {
            if (steps.isEmpty()) return null // no steps to count — keep the bundled default
            out = out.replace("{stepTotal}", steps.size.toString())
        }
        if ("{stepIndex}" in out) {
            val owner = stepOwner[canonicalKey]
            // welcome.* keys without a step owner use position 1.
            val index = when {
                // A face owner matches any face step. This works because frontFacingSteps keeps at
                // most one face slot. For example, with steps [OCR, FACE, QUESTIONNAIRE], the
                // template "{stepIndex} of {stepTotal}" for `selfie.intro.title` becomes "2 of 3".
                owner != null -> steps.indexOfFirst { step ->
                    if (owner.isFaceStep()) step.isFaceStep() else step == owner
                }
                // For `welcome.*` keys without a step owner: position 1 when any step exists,
                // otherwise unresolved.
                canonicalKey.startsWith("welcome.") -> if (steps.isNotEmpty()) 0 else -1
                else -> -1
            }
            if (index < 0) return null // owner not in this session — keep the bundled default
            out = out.replace("{stepIndex}", (index + 1).toString())
        }
        return out
    }

    /**
     * Which start title the welcome screen shows: an active override (not
     * for KYB sessions), a white-label title, or the bundled KYB/standard
     * default.
     */
    sealed class StartTitleSelection {
        object Override : StartTitleSelection()

        /** [appName] is the configured white-label name. */
        data class Whitelabel(val appName: String) : StartTitleSelection()
        object Kyb : StartTitleSelection()
        object Standard : StartTitleSelection()
    }

    fun resolveStartTitleSelection(
        hasOverride: Boolean,
        appName: String?,
        isKybSession: Boolean
    ): StartTitleSelection = when {
        // Order matters here. An override only wins outside KYB sessions, and a KYB session with
        // an override falls through to the white-label or KYB title. Any non-null appName takes
        // precedence over the KYB default.
        hasOverride && !isKybSession -> StartTitleSelection.Override
        appName != null -> StartTitleSelection.Whitelabel(appName)
        isKybSession -> StartTitleSelection.Kyb
        else -> StartTitleSelection.Standard
    }
}
