/*
 * Renders the questionnaire step from the coordinator's state flows and picks one of four screens
 * by the submit state. The section, its visible questions, the first and last flags, the page
 * total and the one-question mode are recomputed from coordinator calls whenever the flows they
 * are keyed on change. In the form state, the Next or Submit button and the Back button call the
 * coordinator, and the flows it updates drive the next recomposition. Field errors are looked up
 * by question uuid and passed to each QuestionView, and the scroll position is reset on a
 * validation pass or a section change.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import me.didit.sdk.R
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.features.questionnaire.QuestionnaireSubmitState
import me.didit.sdk.features.questionnaire.components.QuestionView
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfAlertBody
import me.didit.sdk.ui.components.VfHead
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.components.VfScreen
import me.didit.sdk.ui.components.vfCompany
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * The questionnaire screen. Depending on the submit state it shows the checking page, the
 * "not received" page with a Send again action, the unavailable notice, or the section form.
 * With one-question-per-page on, a page holding a single question shows that question as its head
 * and the position label counts questions instead of parts.
 */
@Composable
internal fun QuestionnaireView(
    coordinator: QuestionnaireCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onFinished: () -> Unit,
) {
    // Captured during composition because goNext and sendAgain need a Context, and they run in
    // click lambdas where LocalContext cannot be read.
    val context = LocalContext.current
    // May be null, so the tap handler below calls hide through a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Nullable: the head falls back to questionnaire?.title when the section has no title.
    val questionnaire by coordinator.questionnaire.collectAsState()
    val sectionIndex by coordinator.currentSectionIndex.collectAsState()
    val isSubmitting by coordinator.isSubmitting.collectAsState()
    val submitState by coordinator.submitState.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val answers by coordinator.answers.collectAsState()
    val detectedCountryAnswers by coordinator.detectedCountryAnswers.collectAsState()
    val fieldErrors by coordinator.fieldErrors.collectAsState()
    // An Int that is only compared with 0; each new value restarts the scroll effect below.
    val validationNonce by coordinator.validationNonce.collectAsState()
    // Derived from the coordinator; recreated when the questionnaire, the answers, the section or
    // the detected-country answers change.
    val visibleQuestions by remember(questionnaire, answers, sectionIndex, detectedCountryAnswers) { derivedStateOf { coordinator.getVisibleQuestions() } }
    // Nullable: the head reads section?.title and section?.description.
    val section by remember(questionnaire, answers, sectionIndex, detectedCountryAnswers) { derivedStateOf { coordinator.getCurrentSection() } }
    // The keys include answers, so a changed answer recomputes this flag and with it the Back
    // action and the header's back handler.
    val isFirst by remember(questionnaire, sectionIndex, answers, detectedCountryAnswers) { derivedStateOf { coordinator.isFirstSection() } }
    // Chooses between the Submit and Next labels; like isFirst, it is recomputed when the answers
    // change.
    val isLast by remember(questionnaire, sectionIndex, answers, detectedCountryAnswers) { derivedStateOf { coordinator.isLastSection() } }
    // Not keyed on sectionIndex, so moving between pages alone does not recompute the total; the
    // position label uses it only when it is above 1.
    val total by remember(questionnaire, answers, detectedCountryAnswers) { derivedStateOf { coordinator.getTotalSections() } }
    val oneQuestionPerPage by remember(questionnaire, answers, detectedCountryAnswers) { derivedStateOf { coordinator.isOneQuestionPerPage() } }

    // The form body scrolls, so it gets its own [ScrollState]. When [validationNonce] changes (and
    // isn't 0) the page scrolls back to the top.
    val scrollState = rememberScrollState()
    // The value 0 is skipped, so the first display does not animate; any later change, for example
    // from 1 to 2, scrolls smoothly to the top.
    LaunchedEffect(validationNonce) { if (validationNonce != 0) scrollState.animateScrollTo(0) }
    // A new section opens at its top.
    LaunchedEffect(sectionIndex) { scrollState.scrollTo(0) }

    // Null on the first section, so the header gets no back handler; otherwise the handler calls
    // coordinator.goBack.
    val canGoBack = if (isFirst) null else { { coordinator.goBack() } }
    // currentFeatureIndex is zero-based; for example, index 0 of 3 features passes 1 and 3 to the
    // header.
    val vfStepsHeader: @Composable () -> Unit = { FeatureStepsHeader(currentFeatureIndex + 1, totalFeatures, canGoBack, onClose) }

    // The company name, standalone and in-sentence forms.
    val company = vfCompany()
    // Both forms are passed as format arguments to the unavailable description below.
    val inSentence = vfCompany(true)

    // Every branch builds a VfScreen with the same steps header; only the IDLE branch reads the
    // derived question and section values.
    when (submitState) {
        // ── Checking the questionnaire status ─────────────────────────────────────────────────────
        QuestionnaireSubmitState.CHECKING -> VfScreen(
            header = vfStepsHeader,
            actions = emptyList(),
            center = true,
            body = QuestionnaireStateBodies.checking,
        )

        // ── Questionnaire unavailable ─────────────────────────────────────────────────────────────
        QuestionnaireSubmitState.UNAVAILABLE -> VfScreen(
            header = vfStepsHeader,
            actions = emptyList(),
            center = true,
            body = {
                VfAlertBody(
                    icon = R.drawable.didit_ic_flow_mod_questionnaire,
                    tone = FlowMarkTone.NEUTRAL,
                    title = stringResource(R.string.didit_questionnaire_unavailable_title),
                    body = stringResource(R.string.didit_questionnaire_unavailable_desc, company, inSentence),
                )
            },
        )

        // ── Not received — offers Send again ──────────────────────────────────────────────────────
        QuestionnaireSubmitState.NOT_RECEIVED -> VfScreen(
            header = vfStepsHeader,
            actions = listOf(VfAction(stringResource(R.string.didit_questionnaire_send_again)) { coordinator.sendAgain(context) }),
            center = true,
            body = QuestionnaireStateBodies.notReceived,
        )

        // Example: with one-question-per-page on and exactly one visible question of a
        // non-paragraph type, focus is that question; with two visible questions, or one
        // paragraph, focus is null and the section head is shown.
        QuestionnaireSubmitState.IDLE -> {
            // One-question-per-page: the page shows a single question (no section head). Paragraphs
            // always render under the section head.
            val focus = visibleQuestions.singleOrNull()?.takeIf { oneQuestionPerPage && it.type != QuestionType.PARAGRAPH }
            // A centered error notice at the top of the page.
            val errorSlot: (@Composable ColumnScope.() -> Unit)? = errorMessage?.let { message ->
                {
                    // The positional arguments are the text, the modifier and the color.
                    Text(
                        message,
                        Modifier.fillMaxWidth(),
                        FlowColors.current.dangerText,
                        textAlign = TextAlign.Center,
                        style = FlowType.small,
                    )
                }
            }

            // Hides the keyboard on a tap anywhere on the page.
            VfScreen(
                header = vfStepsHeader,
                actions = listOfNotNull(
                    VfAction(
                        stringResource(
                            if (isLast) R.string.didit_questionnaire_submit else R.string.didit_questionnaire_next,
                        ),
                        loading = isSubmitting,
                    ) { coordinator.goNext(context) },
                    VfAction(
                        stringResource(R.string.didit_questionnaire_back),
                        style = FlowButtonKind.QUIET,
                        enabled = !isSubmitting,
                    ) { coordinator.goBack() }.takeUnless { isFirst },
                ),
                modifier = Modifier.pointerInput(Unit) { detectTapGestures(onTap = { keyboardController?.hide() }) },
                footerTop = errorSlot,
                state = scrollState,
                body = {
                    // The section / question position, above the head.
                    if (total > 1) {
                        // The same sectionIndex and total feed both strings; for example,
                        // sectionIndex 2 of 5 formats as 3 and 5, labelled as a question when
                        // focus is set and as a part otherwise.
                        VfLabel(
                            stringResource(
                                if (focus != null) R.string.didit_questionnaire_question_of else R.string.didit_questionnaire_part_of,
                                sectionIndex + 1,
                                total,
                            ),
                        )
                    }
                    if (focus != null) {
                        // The description is dropped when it is blank; the third argument is
                        // passed positionally as true.
                        VfHead(
                            title = focus.title,
                            description = focus.description?.takeIf { it.isNotBlank() },
                            true,
                        )
                    } else {
                        (section?.title?.takeIf { it.isNotEmpty() } ?: questionnaire?.title ?: "")
                            .takeIf { it.isNotEmpty() }
                            ?.let { VfHead(title = it, description = section?.description?.takeIf { d -> d.isNotBlank() }, true) }
                    }

                    // The missing-answer alert, shown while any field has an error.
                    if (fieldErrors.isNotEmpty()) {
                        // Counts the fields that have an error, one map entry per question uuid.
                        val n = fieldErrors.size
                        // n is passed twice: once to choose the plural form and once as the number
                        // shown in the text.
                        val countText = pluralStringResource(R.plurals.didit_questionnaire_missing_count, n, n)
                        // Only the plural form depends on n here; no number is formatted into this
                        // text.
                        val markedText = pluralStringResource(R.plurals.didit_questionnaire_missing_marked, n)
                        // The missing count is emphasized in the heading color.
                        val sub = buildAnnotatedString {
                            withStyle(SpanStyle(color = FlowColors.current.heading, fontWeight = FontWeight.Medium)) { append(countText) }
                            // Separates the emphasized count from the plain text that follows.
                            append(" ")
                            append(markedText)
                        }
                        // The BAD tone with the alert icon sets this note apart from the neutral
                        // unavailable notice.
                        VfNote(
                            text = sub,
                            icon = R.drawable.didit_ic_flow_alert,
                            tone = FlowMarkTone.BAD,
                        )
                    }

                    // The visible questions of the page.
                    Column {
                        // A question with no entry in fieldErrors gets a null errorMessage; labels
                        // are hidden when focus is set, because the head already shows that
                        // question's title.
                        visibleQuestions.forEach { question ->
                            QuestionView(
                                question = question,
                                coordinator = coordinator,
                                errorMessage = fieldErrors[question.uuid],
                                showLabel = focus == null,
                            )
                        }
                    }
                },
            )
        }
    }
}
