/*
 * Renders the KYB key-people step, where parties are sorted into UBO, shareholder and
 * representative sections, edited in a bottom sheet and submitted through the KybCoordinator.
 * Almost all screen state lives in the coordinator's keyPeople draft, so the composable mostly
 * reads and writes that object: the party list, the editor fields, the prefill flags and the
 * listed-company declaration. On entry, effects refresh the session, reconcile parties against the
 * enabled roles, prefill them once, and restore a saved declaration. The prefill comes from the
 * session's prefilled parties or, failing that, from the KYB check. File-level helpers classify
 * parties into sections, convert prefill data into KybKeyPersonInput values, and open or validate
 * editors.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.round
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KeyPersonEditorDraft
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.companyIdentity
import me.didit.sdk.features.kyb.components.ChoiceChip
import me.didit.sdk.features.kyb.components.EditorField
import me.didit.sdk.features.kyb.components.KeyPersonCard
import me.didit.sdk.features.kyb.components.KeyPersonEditor
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.features.kyb.components.initialRoleFor
import me.didit.sdk.features.kyb.components.validateKeyPerson
import me.didit.sdk.models.kyb.KybBeneficialOwner
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybKeyPersonRole
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.features.kyb.KybKeyPeopleDraft
import me.didit.sdk.models.kyb.buildListedCompanyDeclaration
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.isOwnerRequirementMet
import me.didit.sdk.models.kyb.isRoleEnabled
import me.didit.sdk.models.kyb.isValidIsin
import me.didit.sdk.models.kyb.keyPeopleFieldDescriptors
import me.didit.sdk.models.kyb.managesCompany
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Drives the whole step from the coordinator's flows and draft. Continue is enabled only when the
 * ownership requirement holds, some party is flagged isRepresentative and nothing is loading.
 * Pressing it validates each party and either highlights the first failure or submits. When
 * onAddDirectorsClick is given, an extra placeholder appears below the representatives.
 */
@Composable
internal fun KeyPeopleConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onAddDirectorsClick: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Collecting these flows recomposes the screen whenever loading, error, session or KYB-check
    // state changes, and the session and check values also key the prefill effect below.
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val sessionData by coordinator.sessionData.collectAsState()
    val kybCheck by coordinator.kybCheck.collectAsState()
    // The draft and its parties list belong to the coordinator, so edits made here last as long as
    // that draft object does; every change to the party list below goes through this list.
    val draft = coordinator.drafts.keyPeople
    val parties = draft.parties
    val roleSettings = sessionData?.kybRoleSettings
    // These two flags decide which sections render, which roles survive reconciliation and which
    // role the prefill converters choose.
    val uboEnabled = isRoleEnabled("ubo", roleSettings)
    val shareholderEnabled = isRoleEnabled("shareholder", roleSettings)

    // Refresh the session on entry so the role settings are current.
    LaunchedEffect(Unit) { coordinator.refreshSession("kyb_key_people") }

    // Property-reference delegation makes hasPrefilled read and write the draft's field directly
    // instead of remembered composition state, so the flag lasts as long as the draft.
    var hasPrefilled by draft::hasPrefilled

    // Reconcile the parties with the enabled roles, then prefill them from the
    // session data or, failing that, from the KYB check.
    LaunchedEffect(
        sessionData?.kybPrefilledParties,
        kybCheck,
        roleSettings,
    ) {
        // Drop parties whose role is later disabled, so a person can't end up
        // filed under a hidden section.
        val partiesSnapshot = parties.toList()
        // Example: a person with roles ubo and director becomes a director-only party once UBOs
        // are disabled, and a party left with no enabled role disappears.
        val reconciled =
            filterPartiesForEnabledRoles(partiesSnapshot, uboEnabled, shareholderEnabled)
        // The list is cleared and refilled only when the reconciled result differs from the
        // snapshot, so an unchanged list is not mutated.
        if (reconciled != partiesSnapshot) {
            parties.clear()
            parties.addAll(reconciled)
        }
        // The prefill runs only once per phase.
        if (hasPrefilled) return@LaunchedEffect
        // The company's country code serves as the fallback nationality for prefilled parties and
        // as the nationality of KYB-check owners.
        val companyCountry = sessionData?.kybCompany?.countryCode
        val prefilled = sessionData?.kybPrefilledParties
        val check = kybCheck
        // Session prefilled parties win, and the KYB check is used only when that list is null or
        // empty. With neither source, nothing is prefilled and hasPrefilled stays false, so a
        // later key change can still prefill.
        val prefillParties = when {
            !prefilled.isNullOrEmpty() -> prefillFromPrefilledParties(
                prefilled, companyCountry, uboEnabled, shareholderEnabled
            )

            check != null -> prefillFromKybCheck(
                check, companyCountry, uboEnabled, shareholderEnabled
            )

            else -> emptyList()
        }
        if (prefillParties.isEmpty()) return@LaunchedEffect
        // The converters can still pick a disabled role when no enabled one exists, so the prefill
        // is filtered again here before it reaches the list.
        val reconciledPrefill =
            filterPartiesForEnabledRoles(prefillParties, uboEnabled, shareholderEnabled)
        // partiesEdited is set only by the editor's save and remove handlers below. Untouched
        // prefill therefore replaces the list wholesale, while an edited list only gains the new
        // prefill entries.
        if (draft.partiesEdited) {
            // Keep the user's edits; skip companies the user removed.
            parties.addAll(reconciledPrefill.filter { repeated ->
                companyIdentity(repeated) !in draft.removedCompanies
            })
        } else {
            parties.clear()
            parties.addAll(reconciledPrefill)
        }
        // The flag is set only after a non-empty prefill has actually been applied; the early
        // return above relies on it.
        hasPrefilled = true
    }

    // The edited party is looked up by localId on every call rather than by a cached index,
    // because the list can be reconciled, extended or shrunk while the sheet is open. It returns
    // -1 when no edit is in progress or when the party is gone.
    fun indexOfEditedParty(): Int {
        val id = draft.editingPartyId ?: return -1
        return parties.indexOfFirst { it.localId == id }
    }

    // All three editor fields are cleared together. Leaving editingPartyId set would make the next
    // save replace a party instead of adding one.
    fun closeEditor() {
        draft.isEditorOpen = false
        draft.editingPartyId = null
        draft.editor = null
    }

    val editedPartyIndex = indexOfEditedParty()
    // This is true when an edit is in progress but its party has vanished, for instance after
    // reconciliation dropped it. The sheet below is then withheld, and this effect resets the
    // editor fields.
    val editedPartyIsGone = draft.editingPartyId != null && editedPartyIndex < 0
    LaunchedEffect(editedPartyIsGone) {
        if (editedPartyIsGone && draft.isEditorOpen) {
            closeEditor()
        }
    }

    // The listed-company declaration is offered only when the session explicitly allows it and the
    // UBO section is enabled.
    val showListedDeclaration =
        sessionData?.kybKeyPeopleAllowListedCompanyDeclaration == true && uboEnabled
    val savedDeclaration = sessionData?.listedCompanyDeclaration

    // These fields delegate to the draft like hasPrefilled, so the declaration form values stay
    // with the draft rather than with this composition.
    var listedDeclared by draft::listedDeclared
    var listedType by draft::listedType
    var listedExchange by draft::listedExchange
    var listedIsin by draft::listedIsin
    var listedParent by draft::listedParent
    var isinTouched by draft::isinTouched
    var declarationRestored by draft::declarationRestored

    // Restore a previously saved listed-company declaration once.
    LaunchedEffect(savedDeclaration) {
        // declarationRestored is set before the type check. A saved declaration without a type is
        // therefore marked restored but never applied, and no later emission overwrites the user's
        // edits.
        if (!declarationRestored && savedDeclaration != null) {
            declarationRestored = true
            val type = savedDeclaration.type ?: return@LaunchedEffect
            listedDeclared = true
            listedType = type
            // Missing optional parts become empty strings because the form fields hold non-null
            // text.
            listedExchange = savedDeclaration.stockExchange ?: ""
            listedIsin = savedDeclaration.isin ?: ""
            listedParent = savedDeclaration.parentCompany ?: ""
        }
    }

    // Index of the party card to highlight, -1 for none.
    var highlightedIndex by remember { mutableStateOf(-1) }

    // Context for resolving validation-error string resources.
    val context = LocalContext.current

    // These local wrappers bind the draft, parties, context and session data, so the section
    // callbacks only pass the party and the section.
    fun openAddEditor(section: PartySection) = openAddEditor(draft, section)

    fun openEditEditor(index: Int, section: PartySection) = openEditEditor(parties, draft, index, section)

    // First validation error of a party, or null when it is valid.
    fun validation(party: KybKeyPersonInput): String? = validation(context, roleSettings, sessionData, party)

    fun indexOfParty(party: KybKeyPersonInput): Int = indexOfParty(parties, party)

    // Each section list is derived from the full parties list. partyBelongsToSection places every
    // party in exactly one of the three lists.
    val uboParties by remember {
        derivedStateOf { parties.filter { partyBelongsToSection(it, PartySection.UBO) } }
    }
    val shareholderParties by remember {
        derivedStateOf { parties.filter { partyBelongsToSection(it, PartySection.SHAREHOLDER) } }
    }
    val representativeParties by remember {
        derivedStateOf { parties.filter { partyBelongsToSection(it, PartySection.REPRESENTATIVE) } }
    }
    // The defaults 25 and 10 apply when the session has no threshold. Here the values only fill
    // the section subtitles.
    val uboThreshold = sessionData?.kybUboOwnershipThreshold?.toInt() ?: 25
    val shareholderThreshold = sessionData?.kybShareholderOwnershipThreshold?.toInt() ?: 10

    // Combines these inputs through isOwnerRequirementMet: whether UBOs are enabled, whether any
    // UBO exists, whether the declaration is shown and ticked together with its type and ISIN, and
    // whether any party manages the company.
    val ownerRequirementMet = isOwnerRequirementMet(
        uboEnabled,
        uboParties.isNotEmpty(),
        showListedDeclaration && listedDeclared,
        listedType,
        listedIsin,
        parties.any { it.managesCompany() },
    )
    // allValid only gates the button. Per-party field validation runs on click, so the button can
    // be enabled while some party still fails validation.
    val allValid = ownerRequirementMet && parties.any { it.isRepresentative }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .background(color = ThemeManager.background)
            .padding(bottom = 20.dp),
    ) {
        Text(
            text = stringResource(R.string.didit_kyb_phase_progress, currentStep, totalSteps),
            color = FlowColors.current.textSubtle,
            style = FlowType.small,
        )
        // Sections render in a fixed order: UBOs, the listed-company declaration, shareholders,
        // then representatives. Only the representatives section is unconditional.
        if (uboEnabled) {
            SectionBlock(
                title = stringResource(PartySection.UBO.title),
                subtitle = stringResource(PartySection.UBO.legal, uboThreshold),
                sectionParties = uboParties,
                allParties = parties,
                roleSettings = roleSettings,
                highlightedIndex = highlightedIndex,
                onPartyClick = { party -> openEditEditor(indexOfParty(party), PartySection.UBO) },
                addLabel = stringResource(PartySection.UBO.addLabel),
                onAdd = { openAddEditor(PartySection.UBO) },
            )
        }
        if (showListedDeclaration) {
            ListedCompanyDeclaration(
                declared = listedDeclared,
                onDeclaredChange = { listedDeclared = it },
                type = listedType,
                onTypeChange = { listedType = it },
                exchange = listedExchange,
                onExchangeChange = { listedExchange = it },
                isin = listedIsin,
                onIsinChange = { listedIsin = it },
                onIsinFocusLost = { isinTouched = true },
                showIsinError = isinTouched && !isValidIsin(listedIsin),
                parent = listedParent,
                onParentChange = { listedParent = it },
            )
        }
        if (shareholderEnabled) {
            SectionBlock(
                title = stringResource(PartySection.SHAREHOLDER.title),
                subtitle = stringResource(PartySection.SHAREHOLDER.legal, shareholderThreshold),
                sectionParties = shareholderParties,
                allParties = parties,
                roleSettings = roleSettings,
                highlightedIndex = highlightedIndex,
                onPartyClick = { party ->
                    openEditEditor(indexOfParty(party), PartySection.SHAREHOLDER)
                },
                addLabel = stringResource(PartySection.SHAREHOLDER.addLabel),
                onAdd = { openAddEditor(PartySection.SHAREHOLDER) },
            )
        }
        // Every party that is neither a UBO nor a shareholder lands here, so this section always
        // renders.
        SectionBlock(
            title = stringResource(PartySection.REPRESENTATIVE.title),
            subtitle = stringResource(PartySection.REPRESENTATIVE.legal),
            sectionParties = representativeParties,
            allParties = parties,
            roleSettings = roleSettings,
            highlightedIndex = highlightedIndex,
            onPartyClick = { party ->
                openEditEditor(indexOfParty(party), PartySection.REPRESENTATIVE)
            },
            addLabel = stringResource(PartySection.REPRESENTATIVE.addLabel),
            onAdd = { openAddEditor(PartySection.REPRESENTATIVE) },
        )
        onAddDirectorsClick?.let { onClick ->
            AddEntityPlaceholder(stringResource(R.string.didit_kyb_add_directors), onClick)
        }
        errorMessage?.let { message ->
            Text(text = message, style = FlowType.small)
        }
        // highlightedIndex indexes the full parties list, not a section list, and SectionBlock
        // maps each card back to it by localId. A clean pass sets it to -1, which clears any
        // earlier highlight.
        Button(
            onClick = {
                // Highlight the first party that fails validation, otherwise submit.
                val invalidIndex = parties.indexOfFirst { validation(it) != null }
                highlightedIndex = invalidIndex
                if (invalidIndex < 0) {
                    // Submission runs in the composition's coroutine scope. Loading and error
                    // state come back through the coordinator flows collected above.
                    scope.launch {
                        // Each party's custom fields are normalized. The declaration is built from
                        // the current form values together with showListedDeclaration and
                        // listedDeclared, which buildListedCompanyDeclaration receives.
                        coordinator.submitKeyPeople(
                            KybKeyPeopleSubmitPayload(
                                parties = parties.map { it.normalizingCustomFields() },
                                listedCompanyDeclaration = buildListedCompanyDeclaration(
                                    showListedDeclaration, listedDeclared, listedType, listedExchange, listedIsin, listedParent,
                                ),
                            ),
                        )
                    }
                }
            },
            enabled = allValid && !isLoading,
        ) {
            Text(text = stringResource(R.string.didit_continue))
        }
    }

    // The key person editor sheet, shown while an editor draft is open.
    val editorDraft = draft.editor
    // The sheet is withheld while the edited party is missing, so the editor never opens against a
    // stale entry.
    if (draft.isEditorOpen && !editedPartyIsGone && editorDraft != null) {
        SdkBottomSheet(onDismissRequest = { closeEditor() }) {
            // editingParty is null when adding; isExistingParty below carries the same distinction
            // to the editor.
            val editingParty = if (editedPartyIndex >= 0) parties[editedPartyIndex] else null
            KeyPersonEditor(
                initial = editingParty,
                section = draft.editorSection,
                roleSettings = roleSettings,
                allowSkipVerification = sessionData?.kybKeyPeopleOwnershipRequired == true,
                onSave = { newParty ->
                    if (draft.editingPartyId == null) {
                        // A new party is appended at the end, so it appears last in its section.
                        parties.add(newParty)
                        draft.partiesEdited = true
                    } else {
                        // The index is looked up again at save time. If the party vanished
                        // meanwhile, the save is discarded and the sheet still closes.
                        val index = indexOfEditedParty()
                        if (index >= 0) {
                            parties[index] = newParty
                            draft.partiesEdited = true
                        }
                    }
                    closeEditor()
                },
                onDismiss = { closeEditor() },
                onRemove = if (draft.editingPartyId != null) {
                    {
                        // When companyIdentity yields a value, removal records it, so a later
                        // prefill merge into an edited list skips that company.
                        val index = indexOfEditedParty()
                        if (index >= 0) {
                            companyIdentity(parties[index])?.let { draft.removedCompanies.add(it) }
                            parties.removeAt(index)
                            draft.partiesEdited = true
                        }
                        closeEditor()
                    }
                } else {
                    null
                },
                isExistingParty = draft.editingPartyId != null,
                draft = editorDraft,
            )
        }
    }
}

/**
 * A stateless form for declaring the company as listed or as a subsidiary of a listed company.
 * Every value arrives as a parameter and every change leaves through a callback, so the caller
 * owns all state. The detail fields appear only while declared is true, and the parent-company
 * field appears only for the subsidiary type.
 */
@Composable
internal fun ListedCompanyDeclaration(
    declared: Boolean,
    onDeclaredChange: (Boolean) -> Unit,
    type: String?,
    onTypeChange: (String) -> Unit,
    exchange: String,
    onExchangeChange: (String) -> Unit,
    isin: String,
    onIsinChange: (String) -> Unit,
    onIsinFocusLost: () -> Unit,
    showIsinError: Boolean,
    parent: String,
    onParentChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        // The whole row is toggleable with Role.Checkbox, and the Checkbox gets a null
        // onCheckedChange. Clicks and accessibility therefore go through the row as one control.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = declared,
                    role = Role.Checkbox,
                    onValueChange = onDeclaredChange,
                )
                .padding(vertical = DiditDimensions.spacingXXS),
            verticalAlignment = Alignment.Top,
        ) {
            Checkbox(
                checked = declared,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(
                    checkedColor = ThemeManager.button1,
                    uncheckedColor = ThemeManager.surface1,
                    checkmarkColor = Color.White,
                ),
            )
            Spacer(Modifier.width(DiditDimensions.spacingXS))
            Column(modifier = Modifier.padding(top = 2.dp)) {
                Text(
                    text = stringResource(R.string.didit_kyb_listed_company_checkbox),
                    color = ThemeManager.surface1,
                    style = FlowType.small,
                )
                Text(
                    text = stringResource(R.string.didit_kyb_listed_company_hint),
                    color = FlowColors.current.textSubtle,
                    style = FlowType.small,
                )
            }
        }
        if (declared) {
            val typeLabel = stringResource(R.string.didit_kyb_listed_company_type_label)
            // The two chips act as a radio group keyed by the strings listed_company and
            // subsidiary_of_listed_company. type stays null until one is chosen, which leaves both
            // chips unselected.
            DiditFlowRow(
                Modifier.semantics { contentDescription = typeLabel },
                8.dp,
                8.dp,
            ) {
                ChoiceChip(
                    stringResource(R.string.didit_kyb_listed_company_type_listed),
                    type == "listed_company",
                    Role.RadioButton,
                    { onTypeChange("listed_company") },
                )
                ChoiceChip(
                    stringResource(R.string.didit_kyb_listed_company_type_subsidiary),
                    type == "subsidiary_of_listed_company",
                    Role.RadioButton,
                    { onTypeChange("subsidiary_of_listed_company") },
                )
            }
            EditorField(
                label = stringResource(R.string.didit_kyb_listed_company_stock_exchange),
                value = exchange,
                onChange = onExchangeChange,
                error = null,
            )
            // The ISIN error appears only when showIsinError is passed. The screen passes it once
            // the field has lost focus and isValidIsin rejects the text.
            EditorField(
                label = stringResource(R.string.didit_kyb_listed_company_isin),
                value = isin,
                onChange = onIsinChange,
                error = if (showIsinError) {
                    stringResource(R.string.didit_kyb_listed_company_isin_invalid)
                } else {
                    null
                },
                onFocusLost = onIsinFocusLost,
            )
            // Switching the type away from subsidiary hides this field, but the parent value is
            // kept.
            if (type == "subsidiary_of_listed_company") {
                EditorField(
                    label = stringResource(R.string.didit_kyb_listed_company_parent),
                    value = parent,
                    onChange = onParentChange,
                    error = null,
                )
            }
        }
    }
}

/**
 * Renders one section: the title, the subtitle, a card for each party in sectionParties and an add
 * placeholder. allParties is used only to turn each card into its index in the full list, which is
 * what highlightedIndex refers to.
 */
@Composable
internal fun SectionBlock(
    title: String,
    subtitle: String,
    sectionParties: List<KybKeyPersonInput>,
    allParties: List<KybKeyPersonInput>,
    roleSettings: List<KybRoleSettingRaw>?,
    highlightedIndex: Int,
    onPartyClick: (KybKeyPersonInput) -> Unit,
    addLabel: String,
    onAdd: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        Text(text = title, color = ThemeManager.primary, style = FlowType.rowTitle)
        Text(text = subtitle, color = ThemeManager.surface1, style = FlowType.small)
        for (party in sectionParties) {
            // Example: if the second party overall is the first UBO, its card is highlighted when
            // highlightedIndex is 1.
            val index = allParties.indexOfFirst { it.localId == party.localId }
            KeyPersonCard(
                party,
                { onPartyClick(party) },
                index == highlightedIndex,
                roleSettings = roleSettings,
            )
        }
        AddEntityPlaceholder(addLabel, onAdd)
    }
}

/**
 * A full-width, dashed, rounded tap target at least 44dp tall, with its label prefixed by a plus
 * sign. clip comes before clickable so the press indication stays inside the rounded shape.
 */
@Composable
private fun AddEntityPlaceholder(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .dashedBorder(
                color = FlowColors.current.lineStrong,
                cornerRadius = 14.dp,
                dashLength = 3.dp,
                gapLength = 3.dp,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "+ $label",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = ThemeManager.accentText,
            style = FlowType.button,
        )
    }
}

/**
 * Role matching compares exact strings against effectiveRoles, so case matters.
 */
private fun isUbo(p: KybKeyPersonInput): Boolean = p.effectiveRoles.any { it in UBO_ROLES }

private fun isShareholder(p: KybKeyPersonInput): Boolean {
    // UBO takes precedence: a party holding the ubo role is never a shareholder, even if it is a
    // company or also holds the shareholder role.
    if (isUbo(p)) return false
    // Any company without the ubo role counts as a shareholder even when it has no shareholder
    // role, so companies never land among representatives.
    if (p.entityType == "company") return true
    return p.effectiveRoles.any { it in SHAREHOLDER_ROLES }
}

/**
 * Representatives are the remainder, so the three predicates split every party into exactly one
 * section.
 */
private fun isRepresentative(p: KybKeyPersonInput): Boolean = !isUbo(p) && !isShareholder(p)

// A party holding the ubo role belongs to the UBO section; otherwise a company or a
// holder of the shareholder role belongs to the shareholder section; everyone else
// belongs to the representatives.
private fun partyBelongsToSection(
    party: KybKeyPersonInput,
    section: PartySection,
): Boolean = when (section) {
    PartySection.UBO -> isUbo(party)
    PartySection.SHAREHOLDER -> isShareholder(party)
    PartySection.REPRESENTATIVE -> isRepresentative(party)
}

/**
 * Maps each section to its heading resource. legal gives the subtitle, which for UBO and
 * shareholder is formatted with the ownership threshold, and addLabel gives the placeholder text.
 */
private val PartySection.title: Int
    get() = when (this) {
        PartySection.UBO -> R.string.didit_kyb_ubos_title
        PartySection.SHAREHOLDER -> R.string.didit_kyb_shareholders_title
        PartySection.REPRESENTATIVE -> R.string.didit_kyb_representatives_title
    }

private val PartySection.legal: Int
    get() = when (this) {
        PartySection.UBO -> R.string.didit_kyb_ubos_legal
        PartySection.SHAREHOLDER -> R.string.didit_kyb_shareholders_legal
        PartySection.REPRESENTATIVE -> R.string.didit_kyb_representatives_legal
    }

private val PartySection.addLabel: Int
    get() = when (this) {
        PartySection.UBO -> R.string.didit_kyb_ubos_add
        PartySection.SHAREHOLDER -> R.string.didit_kyb_shareholders_add
        PartySection.REPRESENTATIVE -> R.string.didit_kyb_representatives_add
    }

// Maps a raw role to a known person role; `investor` becomes `ubo`, anything
// else unknown becomes `director`.
private fun coerceRoleForPerson(role: String?): String {
    // Lowercasing with Locale.ROOT keeps the mapping independent of the device locale. A null role
    // is looked up as an empty string.
    val normalized = role?.lowercase(Locale.ROOT)
    // Example: Investor lowercases to investor and, when KybKeyPersonRole.from yields null for it,
    // returns ubo; a role that from recognises keeps its value.
    return KybKeyPersonRole.from(normalized ?: "")?.value
        ?: if (normalized == "investor") "ubo" else "director"
}

/**
 * Only ubo and shareholder can be disabled. Every other role, including null, counts as enabled,
 * so director is always kept.
 */
private fun roleSectionEnabled(
    role: String?,
    isUboEnabled: Boolean,
    isShareholderEnabled: Boolean,
): Boolean = when (role?.lowercase(Locale.ROOT)) {
    "ubo" -> isUboEnabled
    "shareholder" -> isShareholderEnabled
    else -> true
}

// Pick the first section-enabled role for a person, falling back to the first role.
private fun selectPersonRole(
    rawRoles: List<String>,
    isUboEnabled: Boolean,
    isShareholderEnabled: Boolean,
): String {
    // An empty role list is treated as one null role. The list is never empty, so first() below
    // cannot throw.
    val roles = rawRoles.map(::coerceRoleForPerson).ifEmpty {
        listOf(coerceRoleForPerson(null))
    }
    // Example: coerced roles ubo and shareholder, with UBOs disabled and shareholders enabled,
    // give shareholder. If no role is enabled, the first one is returned anyway and left to
    // reconciliation.
    return roles.firstOrNull { roleSectionEnabled(it, isUboEnabled, isShareholderEnabled) }
        ?: roles.first()
}

// A company goes to `ubo` unless it holds the shareholder role; one holding both
// goes to `ubo` only when shareholders are disabled and UBOs are enabled.
private fun companyRoleFromRoles(
    roles: List<String>,
    isUboEnabled: Boolean,
    isShareholderEnabled: Boolean,
): String =
    if (!roles.contains("shareholder") ||
        (roles.contains("ubo") && !isShareholderEnabled && isUboEnabled)
    ) {
        "ubo"
    } else {
        "shareholder"
    }

// Re-reconcile parties against the current role availability: a party whose only
// roles got disabled is dropped (a company falls back to shareholder when
// shareholders are enabled), and the primary role moves to an enabled one.
internal fun filterPartiesForEnabledRoles(
    parties: List<KybKeyPersonInput>,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> = parties.mapNotNull { party ->
    var roles = party.effectiveRoles.filter {
        // Filtering runs over effectiveRoles, so a party with several roles keeps every enabled
        // one. For example, ubo plus director with UBOs disabled becomes role director with roles
        // [director].
        roleSectionEnabled(
            it,
            uboEnabled,
            shareholderEnabled,
        )
    }
    // A company with no enabled roles is kept as a shareholder when that section exists. For
    // example, a company holding only ubo, with UBOs disabled, becomes a shareholder.
    if (roles.isEmpty() && party.entityType == "company" && shareholderEnabled) {
        roles = listOf("shareholder")
    }
    // Any other party without an enabled role is dropped, which is how parties of hidden sections
    // disappear.
    if (roles.isEmpty()) {
        null
    } else {
        // The first surviving role becomes the primary role, so role always appears in roles.
        party.copy(role = roles.first(), roles = roles)
    }
}

/**
 * Blank values count as missing. With no fallback either, the result is an empty string, never
 * null.
 */
private fun nationalityOr(value: String?, fallback: String?): String =
    value?.takeIf { it.isNotBlank() } ?: fallback ?: ""

private fun ownershipFromPrefill(party: KybPrefilledParty): Int {
    // The maximum share value wins over the minimum. With neither, ownership is 0.
    val raw = party.ownershipMaxShares ?: party.ownershipMinShares ?: return 0
    // Percent signs and > markers are removed so that values such as 30% become plain numbers
    // before parsing.
    val clean = raw.trim().replace("%", "").replace(">", "")
    val value = clean.toDoubleOrNull() ?: return 0
    // Values outside 0 to 100 are treated as unknown and become 0 instead of being clamped.
    if (value < 0 || value > 100) return 0
    // kotlin.math.round sends ties to the even neighbour, so 12.5 becomes 12 and 13.5 becomes 14.
    return round(value).toInt()
}

/**
 * Uses the roles list, or the single role when that list is empty, and picks the first enabled
 * coerced role.
 */
private fun roleFromPrefill(
    party: KybPrefilledParty,
    isUboEnabled: Boolean,
    isShareholderEnabled: Boolean,
): String = selectPersonRole(
    party.roles.ifEmpty { listOfNotNull(party.role) },
    isUboEnabled,
    isShareholderEnabled,
)

/**
 * Prefers companyName, then fullName, then first and last name joined by a space. Empty candidates
 * are skipped, and the chosen name is trimmed.
 */
private fun nameFromPrefill(party: KybPrefilledParty): String {
    val joinedName = listOfNotNull(party.firstName, party.lastName)
        .joinToString(" ")
        .trim()
    val name = party.companyName?.takeIf { it.isNotEmpty() }
        ?: party.fullName.takeIf { it.isNotEmpty() }
        ?: joinedName
    return name.trim()
}

/**
 * Converts each session-prefilled party one to one. Companies and persons get different fields,
 * and every party starts with isPep false.
 */
private fun prefillFromPrefilledParties(
    parties: List<KybPrefilledParty>,
    companyCountry: String?,
    isUboEnabled: Boolean,
    isShareholderEnabled: Boolean,
): List<KybKeyPersonInput> = parties.map { party ->
    val ownership = ownershipFromPrefill(party).toDouble()
    if (party.entityType == "company") {
        // Example company roles: ubo alone gives ubo, shareholder alone gives shareholder, and
        // both give shareholder unless shareholders are disabled and UBOs are enabled. roles keeps
        // only the ubo and shareholder entries and is null when none remain.
        KybKeyPersonInput(
            entityType = "company",
            companyName = nameFromPrefill(party),
            email = party.email ?: "",
            role = companyRoleFromRoles(party.roles, isUboEnabled, isShareholderEnabled),
            roles = party.roles.filter {
                it == "ubo" ||
                        it == "shareholder"
            }
                .takeIf { it.isNotEmpty() },
            ownership = ownership,
            nationality = nationalityOr(party.nationality, companyCountry),
            registrationNumber = party.registrationNumber ?: "",
            isPep = false,
        )
    } else {
        // For persons, role and roles are computed separately. roles keeps every raw role coerced,
        // or the chosen role when the raw list is empty, while role is the first enabled one.
        KybKeyPersonInput(
            entityType = "person",
            fullName = nameFromPrefill(party),
            email = party.email ?: "",
            role = roleFromPrefill(party, isUboEnabled, isShareholderEnabled),
            roles = party.roles.ifEmpty {
                listOf(
                    roleFromPrefill(
                        party,
                        isUboEnabled,
                        isShareholderEnabled
                    )
                )
            }
                .map(::coerceRoleForPerson),
            position = party.position ?: "",
            ownership = ownership,
            nationality = nationalityOr(party.nationality, companyCountry),
            isPep = false,
        )
    }
}

private fun ownershipFromBO(bo: KybBeneficialOwner): Int {
    // A missing or NaN percentage gives 0.
    var percent = bo.effectiveOwnershipPercent ?: return 0
    if (percent.isNaN()) return 0
    // Fractions up to 1.0 are read as shares of one.
    if (percent <= 1.0) percent *= 100
    // Examples: 0.25 becomes 25, 1.0 becomes 100, 40 stays 40, 1.5 is not scaled and rounds to 2,
    // and -5 is scaled to -500 and then clamped to 0.
    return round(percent).toInt().coerceIn(0, 100)
}

/**
 * Uses the trimmed name when it is non-blank, otherwise the non-blank first and last names joined
 * by a space, so the result can be an empty string.
 */
private fun fullNameForBO(bo: KybBeneficialOwner): String = if (bo.name.trim().isNotBlank()) {
    bo.name.trim()
} else {
    listOf(bo.firstName, bo.lastName)
        .filter { it.trim().isNotBlank() }
        .joinToString(" ")
        .trim()
}

// Fallback prefill from a raw KYB check when no prefilled parties are available.
private fun prefillFromKybCheck(
    check: KybCheckResponse,
    companyCountry: String?,
    isUboEnabled: Boolean,
    isShareholderEnabled: Boolean,
): List<KybKeyPersonInput> {
    // Officers are added first and beneficial owners after, with inactive entries skipped. The two
    // sources are not merged, so each entry yields its own party.
    val parties = mutableListOf<KybKeyPersonInput>()
    // Officers become persons with zero ownership and a coerced role. fullName is null when the
    // name is blank.
    for (officer in check.officers) {
        if (!officer.isActive) continue
        parties.add(
            KybKeyPersonInput(
                entityType = "person",
                role = coerceRoleForPerson(officer.role),
                fullName = officer.name.trim().takeIf { it.isNotBlank() },
                position = officer.designation,
                ownership = 0.0,
                nationality = nationalityOr(officer.nationality, companyCountry),
                isPep = false,
            ),
        )
    }
    for (bo in check.beneficialOwners) {
        if (!bo.isActive) continue
        // Any entityType other than company takes the person branch.
        val isCompanyEntity = bo.entityType == "company"
        val pct = ownershipFromBO(bo)
        val fullName = fullNameForBO(bo)
        // Companies take their role from companyRoleFromRoles and fall back to the raw name when
        // the computed one is blank. Their nationality is the company's country or empty, and
        // their registration number is empty.
        if (isCompanyEntity) {
            parties.add(
                KybKeyPersonInput(
                    entityType = "company",
                    role = companyRoleFromRoles(bo.roles, isUboEnabled, isShareholderEnabled),
                    companyName = fullName.takeIf { it.isNotBlank() } ?: bo.name,
                    email = bo.email ?: "",
                    registrationNumber = "",
                    ownership = pct.toDouble(),
                    nationality = companyCountry ?: "",
                    isPep = false,
                ),
            )
        } else {
            // A person owner with no roles is treated as a ubo, both for the primary role and for
            // roles.
            val primaryRole = bo.roles.ifEmpty { listOf("ubo") }
                .let { selectPersonRole(it, isUboEnabled, isShareholderEnabled) }
            parties.add(
                KybKeyPersonInput(
                    entityType = "person",
                    role = primaryRole,
                    fullName = fullName,
                    email = bo.email ?: "",
                    roles = bo.roles.ifEmpty { listOf("ubo") }
                        .map(::coerceRoleForPerson),
                    ownership = pct.toDouble(),
                    nationality = companyCountry ?: "",
                    isPep = false,
                ),
            )
        }
    }
    return parties
}

/**
 * These are the role names the section predicates test; matching is exact.
 */
private val UBO_ROLES = setOf("ubo")
private val SHAREHOLDER_ROLES = setOf("shareholder")

// The screen's editor and validation handlers, at file level so its split pieces can call them.
internal fun openAddEditor(draft: KybKeyPeopleDraft, section: PartySection) {
    // Clearing editingPartyId makes the editor's save append rather than replace. The editor draft
    // starts with no party and the section's initial role.
    draft.editingPartyId = null
    draft.editorSection = section
    draft.editor = KeyPersonEditorDraft(null, initialRoleFor(section))
    draft.isEditorOpen = true
}

internal fun openEditEditor(parties: List<KybKeyPersonInput>, draft: KybKeyPeopleDraft, index: Int, section: PartySection) {
    // A negative index, which indexOfParty returns when the party is absent, opens no editor. Any
    // other index must be valid for parties.
    if (index < 0) return
    val party = parties[index]
    // The party is tracked by localId rather than index, so the screen can find it again after the
    // list changes.
    draft.editingPartyId = party.localId
    draft.editorSection = section
    draft.editor = KeyPersonEditorDraft(party, initialRoleFor(section))
    draft.isEditorOpen = true
}

// First validation error of a party, or null when it is valid.
internal fun validation(
    context: Context,
    roleSettings: List<KybRoleSettingRaw>?,
    sessionData: SessionStepData?,
    party: KybKeyPersonInput,
): String? {
    // Ownership is required only when the session flag is explicitly true. Null session data means
    // it is not required and no field settings are passed.
    val ownershipRequired = sessionData?.kybKeyPeopleOwnershipRequired == true
    // Company parties are checked against the company field settings, and every other party
    // against the person field settings.
    val fields = if (party.entityType == "company") {
        sessionData?.kybKeyPeopleCompanyFields
    } else {
        sessionData?.kybKeyPeoplePersonFields
    }
    // Only the first value of the returned error map is kept, and null means the party passed.
    return validateKeyPerson(
        context,
        party,
        roleSettings,
        ownershipRequired,
        keyPeopleFieldDescriptors(fields),
    ).values.firstOrNull()
}

/**
 * Matches by localId rather than equals, so a party whose fields were edited is still found;
 * returns -1 when the party is absent.
 */
internal fun indexOfParty(parties: List<KybKeyPersonInput>, party: KybKeyPersonInput): Int =
    parties.indexOfFirst { it.localId == party.localId }
