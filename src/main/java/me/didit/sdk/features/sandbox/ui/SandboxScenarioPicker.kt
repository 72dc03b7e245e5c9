package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.sandbox.SandboxArmFailure
import me.didit.sdk.features.sandbox.SandboxArmResult
import me.didit.sdk.features.sandbox.SandboxCatalogRepository
import me.didit.sdk.features.sandbox.SandboxFeatureGroups
import me.didit.sdk.features.sandbox.SandboxRepository
import me.didit.sdk.features.sandbox.SandboxScenario
import me.didit.sdk.features.sandbox.canArmSandboxScenario
import me.didit.sdk.ui.components.FlowButton
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSheet
import me.didit.sdk.ui.components.FlowSheetBack
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.VfMark
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.components.VfSmall
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType

/**
 * The slug armed for the approved outcome, which skips the scenario page.
 */
private const val APPROVE_SCENARIO = "approve"

/**
 * Used only on the scenario page, so its height does not depend on how many scenarios are listed
 * or whether they have loaded yet.
 */
private val SCENARIO_SHEET_HEIGHT = 780.dp

/**
 * Whether the loaded session step allows arming a sandbox scenario.
 *
 * `false` when no session step is loaded.
 */
fun sandboxPickerAvailable(): Boolean {
    // No loaded session step means the picker is never offered.
    val data = DiditSdk.sessionStepData ?: return false
    return canArmSandboxScenario(data.isSandbox, data.status)
}

/**
 * A flow-native bottom sheet for choosing the sandbox scenario before the test starts.
 *
 * The first page chooses the outcome; for a non-approved outcome, Continue opens a second page to
 * choose the exact scenario from the loaded catalogue. Start arms the picked scenario and calls
 * [onStart] once it is armed; a failed arm is shown in the footer instead.
 */
@Composable
internal fun BoxScope.SandboxPicker(
    /** The session's Didit features, used to narrow the scenario catalogue. */
    sessionFeatures: List<String>,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Saved across recreation; the sheet opens on the approved outcome.
    var result by rememberSaveable { mutableStateOf(SandboxResult.APPROVED) }
    // Saved, so a recreated sheet reopens on the same page.
    var choosingScenario by rememberSaveable { mutableStateOf(false) }
    // The scenario slug survives config recreations; rememberSaveable can't store the SandboxScenario object.
    // Keyed by the selected result so a result change drops a stale scenario pick.
    var picked by rememberSaveable(result) { mutableStateOf<String?>(null) }
    // An arm request is in flight.
    var working by remember { mutableStateOf(false) }
    // The last arm failure, shown in the footer; `null` when there is none.
    var failure by remember { mutableStateOf<SandboxArmFailure?>(null) }
    // `null` until the catalogue has loaded.
    val loaded by SandboxCatalogRepository.scenarios.collectAsState()
    // Plain remember, not saveable: after recreation the error flag resets and the effect runs the
    // load again.
    var loadFailed by remember { mutableStateOf(false) }
    var loadAttempt by remember { mutableIntStateOf(0) }

    // Keyed by loadAttempt, so the retry button reruns the load by bumping the counter; the first
    // composition also runs it once. loadFailed is true only when ensureLoaded reports that it did
    // not load.
    LaunchedEffect(loadAttempt) { loadFailed = !SandboxCatalogRepository.ensureLoaded() }

    // Resolves the saved slug against the catalogue. It is null while the catalogue is loading,
    // after a result change clears picked, or when the slug is not in the loaded list.
    val chosen = loaded?.firstOrNull { it.slug == picked }

    // Arms the scenario; onStart runs only once it is armed, a failure is kept for the footer.
    fun arm(scenario: String) {
        // Clears the previous failure first, so the old note and the start-without button do not
        // stay visible during the new request.
        failure = null
        working = true
        // On Armed, working is never reset, so the button keeps loading and dismiss and back stay
        // blocked while onStart takes over. Only a Failed result re-enables the sheet.
        scope.launch {
            // The arm call suspends inside the sheet's scope, so it is cancelled if the sheet
            // leaves composition.
            when (val armed = SandboxRepository.armScenario(scenario)) {
                is SandboxArmResult.Armed -> onStart()
                is SandboxArmResult.Failed -> {
                    working = false
                    failure = armed.failure
                }
            }
        }
    }

    // The scenario page uses a fixed sheet height; the result page keeps the sheet's own height.
    FlowSheet(
        stringResource(
            if (choosingScenario) result.scenarioTitle
            else R.string.didit_sandbox_picker_choose,
        ),
        { if (!working) onDismiss() },
        if (choosingScenario) SCENARIO_SHEET_HEIGHT else Dp.Unspecified,
        if (choosingScenario) {
            // The back action exists only on the scenario page; the result page passes null and so
            // has none.
            FlowSheetBack(stringResource(R.string.didit_sandbox_scenario_back)) {
                // Back is ignored while arming. It clears the failure so that a scenario-page
                // error does not carry over to the result page; the pick itself is kept.
                if (!working) { choosingScenario = false; failure = null }
            }
        } else {
            null
        },
        {
            // The note appears above whichever button follows. A failure without a reason falls
            // back to the generic arm-error text.
            failure?.let { armFailure ->
                VfNote(
                    text = armFailure.reason ?: stringResource(R.string.didit_sandbox_picker_arm_error),
                    icon = R.drawable.didit_ic_flow_alert,
                    tone = FlowMarkTone.BAD,
                )
            }
            when {
                // A failure that can't be retried: only starting without a scenario is offered.
                failure != null && !failure!!.canRetry ->
                    FlowButton(
                        text = stringResource(R.string.didit_sandbox_picker_start_without),
                        onClick = onStart,
                    )
                // Result page, non-approved outcome: continue to the scenario page.
                !choosingScenario && result != SandboxResult.APPROVED ->
                    FlowButton(
                        text = stringResource(R.string.didit_common_continue),
                        onClick = {
                            failure = null
                            choosingScenario = true
                        },
                    )
                // Result page, approved: Start the clean approved test.
                !choosingScenario ->
                    FlowButton(
                        text = stringResource(R.string.didit_sandbox_start_test),
                        onClick = { arm(APPROVE_SCENARIO) },
                        loading = working,
                    )
                // Scenario page: Start the picked scenario.
                else -> {
                    // The summary appears only once the picked slug resolves to a loaded scenario.
                    // The Start button below is disabled until then.
                    chosen?.let { PickSummary(result, it.title) }
                    FlowButton(
                        text = stringResource(R.string.didit_sandbox_start_test),
                        onClick = { chosen?.let { arm(it.slug) } },
                        enabled = chosen != null,
                        loading = working,
                    )
                }
            }
        },
    ) {
        if (choosingScenario) {
            ScenarioPage(
                result = result,
                list = loaded,
                loadError = loadFailed,
                sessionFeatures = sessionFeatures,
                slug = picked,
                enabled = !working,
                onSelect = { slug ->
                    picked = slug
                    failure = null
                },
                onRetry = {
                    loadFailed = false
                    loadAttempt++
                },
            )
        } else {
            // Changing the outcome here also resets picked, because picked is keyed by result.
            ResultPage(
                result = result,
                enabled = !working,
                onResult = { choice ->
                    result = choice
                    failure = null
                },
            )
        }
    }
}

@Composable
private fun SheetCaption(text: String, bottomPadding: Dp) {
    Text(
        text = text,
        modifier =
            Modifier.padding(
                start = FlowDimens.sidePadding,
                end = FlowDimens.sidePadding,
                bottom = bottomPadding,
            ),
        color = FlowColors.current.textSubtle,
        style = FlowType.sheetText,
    )
}

@Composable
internal fun SandboxRadio(selected: Boolean) {
    // onClick = null makes the radio purely visual. The whole row's selectable handles the tap, so
    // there is a single touch target per row.
    RadioButton(
        selected = selected,
        onClick = null,
        colors =
            RadioButtonDefaults.colors(
                selectedColor = FlowColors.current.heading,
                unselectedColor = FlowColors.current.textSubtle,
            ),
    )
}

/** Page 1: choose the test outcome. Stacked rows, one selectable. */
@Composable
private fun ColumnScope.ResultPage(
    result: SandboxResult,
    enabled: Boolean,
    onResult: (SandboxResult) -> Unit,
) {
    val current = FlowColors.current
    // Both pages put the caption outside the scrolling column, so it stays visible while the rows
    // scroll.
    SheetCaption(stringResource(R.string.didit_sandbox_result_caption), bottomPadding = 8.dp)
    // weight(fill = false) lets the page hug its content when it fits and scroll once it reaches the sheet's max.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(start = FlowDimens.sidePadding, end = FlowDimens.sidePadding, top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        VfList(
            modifier = Modifier.selectableGroup(),
        ) {
            // Rows follow the declaration order of SandboxResult.entries.
            SandboxResult.entries.forEach { choice ->
                row {
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(selected = choice == result, enabled = enabled, role = Role.RadioButton, onClick = { onResult(choice) }),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        VfMark(choice.icon, choice.tone, size = 22.dp, iconSize = 14.dp)
                        Text(
                            text = stringResource(choice.title),
                            modifier = Modifier.weight(1f),
                            color = current.heading,
                            style = FlowType.rowText,
                        )
                        SandboxRadio(choice == result)
                    }
                }
            }
        }
        // Non-approved outcomes add the line about the next step to the note.
        val note = listOfNotNull(
            stringResource(R.string.didit_sandbox_result_note),
            if (result == SandboxResult.APPROVED) null else stringResource(R.string.didit_sandbox_result_note_next),
        ).joinToString(" ")
        // The note sits inside the scroll below the rows. Its text changes with the selected
        // outcome.
        VfNote(
            text = note,
            modifier = Modifier.padding(top = 12.dp),
            icon = R.drawable.didit_ic_flow_flask,
        )
    }
}

/** The scenario slug's style: the row text at 12sp. */
internal val SlugStyle: TextStyle
    get() = FlowType.rowText.copy(fontSize = 12.sp)

/** Page 2: choose the exact scenario. Grouped catalogue, one selectable. */
@Composable
private fun ColumnScope.ScenarioPage(
    result: SandboxResult,
    list: List<SandboxScenario>?,
    loadError: Boolean,
    sessionFeatures: List<String>,
    slug: String?,
    enabled: Boolean,
    onSelect: (String) -> Unit,
    onRetry: () -> Unit,
) {
    SheetCaption(stringResource(result.scenarioCaption), bottomPadding = 12.dp)
    // weight(fill = false) hugs content when short and scrolls once the page reaches the sheet's max.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).selectableGroup().padding(start = FlowDimens.sidePadding, end = FlowDimens.sidePadding, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        when {
            // Fetch failed: say so and give a retry — never "no scenarios".
            loadError -> {
                // A failed fetch is shown as an error with a retry, not as an empty catalogue.
                VfNote(
                    text = stringResource(R.string.didit_sandbox_scenario_load_error),
                    icon = R.drawable.didit_ic_flow_alert,
                    tone = FlowMarkTone.BAD,
                )
                FlowButton(
                    text = stringResource(R.string.didit_common_try_again),
                    onClick = onRetry,
                    kind = FlowButtonKind.SECONDARY,
                )
            }
            // Not failed and not yet loaded: show a spinner, announced politely to accessibility
            // services as an indeterminate progress bar.
            list == null -> {
                // Read here because stringResource is composable and cannot be called inside the
                // semantics block.
                val loadingDescription = stringResource(R.string.didit_common_loading)
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp).semantics { contentDescription = loadingDescription; liveRegion = LiveRegionMode.Polite; progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate },
                    contentAlignment = Alignment.Center,
                ) {
                    FlowSpinner(24.dp, 2.dp)
                }
            }
            else -> {
                // Only this outcome's scenarios, narrowed to the session's features and grouped.
                val groups = remember(list, result, sessionFeatures) {
                    // Filtering and grouping rerun only when the catalogue, the outcome or the
                    // session features change, not on every recomposition.
                    SandboxFeatureGroups.grouped(SandboxFeatureGroups.scenariosEndingIn(list, result.status, sessionFeatures))
                }
                // Filtering can leave no groups, so this message replaces the list and the loop
                // below draws nothing.
                if (groups.isEmpty()) {
                    VfSmall(stringResource(R.string.didit_sandbox_picker_trigger_empty))
                }
                groups.forEach { (group, scenarios) ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A `null` group is shown without a heading.
                        group?.let { VfLabel(stringResource(it.heading)) }
                        VfList {
                            scenarios.forEach { scenario ->
                                row {
                                    // A null slug matches no row, so nothing is selected until the
                                    // user taps one.
                                    val selected = scenario.slug == slug
                                    Row(
                                        modifier = Modifier.fillMaxWidth().selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = { onSelect(scenario.slug) }),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Text(text = scenario.title, style = FlowType.rowText)
                                            Text(
                                                text = scenario.slug,
                                                color = FlowColors.current.textSubtle,
                                                style = SlugStyle,
                                            )
                                        }
                                        SandboxRadio(selected)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Drawn outside the scrolling column, so this 1dp line stays fixed below the list however far
    // it scrolls.
    Box(Modifier.fillMaxWidth().height(1.dp).background(FlowColors.current.line))
}

/**
 * The footer summary on the scenario page: the chosen result's mark and label, a ·, and the
 * picked scenario's title.
 */
@Composable
private fun PickSummary(result: SandboxResult, scenarioTitle: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        VfMark(result.icon, result.tone, size = 22.dp, iconSize = 14.dp)
        // fill = false lets the text take only the width it needs, so a short label stays centred
        // with the mark, and a long one wraps instead of pushing the mark off.
        Text(
            text = "${stringResource(result.title)} · $scenarioTitle",
            modifier = Modifier.weight(1f, fill = false),
            color = FlowColors.current.textSubtle,
            style = FlowType.small,
        )
    }
}
