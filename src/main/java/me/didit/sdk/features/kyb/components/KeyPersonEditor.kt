/*
 * Shows a scrollable sheet for adding or editing one KYB party, either a person or a company.
 * Typed values live in a KeyPersonEditorDraft, and a KybKeyPersonInput is rebuilt from that draft
 * on every recomposition. The visible fields come from session descriptors plus any legacy values,
 * filtered by entity type. The role chips come from keyPersonEditorRoles and are limited by
 * isRoleOffered. Saving validates the rebuilt input into a map of errors keyed by field, and each
 * field removes its own key when edited. onSave runs only when that map is empty.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.KeyPersonEditorDraft
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybKeyPeopleFieldDescriptor
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.isRoleOffered
import me.didit.sdk.models.kyb.keyPeopleFieldDescriptors
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.partyLinkState
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfButton
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/** Add/edit key-person sheet. */
@Composable
fun KeyPersonEditor(
    initial: KybKeyPersonInput?,
    section: PartySection,
    roleSettings: List<KybRoleSettingRaw>?,
    allowSkipVerification: Boolean,
    onSave: (KybKeyPersonInput) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onRemove: (() -> Unit)? = null,
    sessionDescriptors: List<KybKeyPeopleFieldDescriptor>? = null,
    isExistingParty: Boolean = initial != null,
    draft: KeyPersonEditorDraft = remember(initial) { KeyPersonEditorDraft(initial, initialRoleFor(section)) },
) {
    // The context is needed outside composition, by save() for validation messages and by
    // keyPersonFieldLabel for descriptor labels.
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Both values are remembered without keys, so an open picker and any shown errors survive
    // recomposition. The error map is keyed by "name", "email", "role", "ownership", "nationality"
    // or a descriptor key.
    var countryPickerOpen by remember { mutableStateOf(false) }
    var errors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Any entityType other than exactly "company" is treated as a person throughout the sheet.
    val isCompany = draft.entityType == "company"
    // Explicit sessionDescriptors take priority over everything else. Otherwise the company or
    // person field list of the current session step is used, and a null step passes null to
    // keyPeopleFieldDescriptors.
    val descriptors =
        sessionDescriptors
            ?: keyPeopleFieldDescriptors(
                DiditSdk.sessionStepData?.let {
                    // The branch is chosen by the current draft type, so switching the entity chip
                    // swaps the whole field list.
                    if (isCompany) it.kybKeyPeopleCompanyFields else it.kybKeyPeoplePersonFields
                },
            )
    // Legacy values still present on the draft stay editable even if the session no longer declares them.
    val legacy = listOf("position", "phone_number", "date_of_birth")
        .filter { !draft.extraValues[it].isNullOrBlank() }
        .map { KybKeyPeopleFieldDescriptor(key = it) }
    // distinctBy keeps the first entry for each key, so a session descriptor wins over a bare
    // legacy descriptor with the same key. Nationality is dropped because the country field edits
    // it. Companies also lose position and date_of_birth. For example, a company with position
    // filled gets no position field.
    val fields = (descriptors + legacy).distinctBy { it.key }.filter { descriptor ->
        if (descriptor.key == "nationality") return@filter false
        if (!isCompany) return@filter true
        descriptor.key !in listOf("position", "date_of_birth")
    }
    // A comma decimal is accepted: "12,5" becomes 12.5. Both blank and unparsable text give null
    // here, and save() tells those two cases apart.
    val ownership = draft.ownership.replace(',', '.').toDoubleOrNull()
    // Selected roles that are not offered stay in the draft but are left out of the saved input.
    val offeredRoleValues = draft.selectedRoles.filter { isRoleOffered(it, roleSettings) }
    // Skipping needs at least one offered role, and every offered role must have a setting with
    // allowSkip true. With roles [ubo, director] where only ubo allows skip, the result is false.
    // With null roleSettings it is always false.
    val canSkipVerification = offeredRoleValues.isNotEmpty() && offeredRoleValues.all { role ->
        roleSettings?.firstOrNull { it.role == role }?.allowSkip == true
    }
    // The copy starts from initial, so properties this sheet never edits are kept. The name goes
    // to fullName or companyName, and the other is set to null. role is the first offered role.
    // skipVerification is saved true only while skipping is still allowed, so a stale draft.skip
    // has no effect.
    val editedInput = (initial ?: KybKeyPersonInput(entityType = draft.entityType)).copy(
        entityType = draft.entityType,
        fullName = if (isCompany) null else draft.name.trim(),
        companyName = if (isCompany) draft.name.trim() else null,
        role = offeredRoleValues.firstOrNull(),
        nationality = draft.nationality,
        registrationNumber = draft.registration.ifBlank { null },
        email = draft.email.trim().ifBlank { null },
        phoneNumber = draft.extraValues["phone_number"]?.trim()?.ifBlank { null },
        roles = offeredRoleValues,
        ownership = ownership,
        position = draft.extraValues["position"]?.trim()?.ifBlank { null },
        dateOfBirth = draft.extraValues["date_of_birth"]?.trim()?.ifBlank { null },
        customFields = (initial?.customFields ?: emptyMap()) + fields.filterNot {
            // Custom fields start from the initial map, and each visible descriptor outside the
            // three named keys is overlaid with its draft text. Keys that are not shown keep their
            // old values. When the text equals the old value's string form, the old typed value is
            // kept, so a stored number 5 with "5" typed stays a number.
            it.key in listOf("position", "phone_number", "date_of_birth")
        }.associate { descriptor ->
            val raw = draft.extraValues[descriptor.key].orEmpty()
            val canonical = initial?.customFields?.get(descriptor.key)
            descriptor.key to (if (raw == canonical?.toString()) canonical else raw)
        },
        skipVerification = draft.skip && canSkipVerification,
    ).normalizingCustomFields()
    // linkState is a nullable Boolean. It picks the info text and decides whether the email hint
    // is shown. A null value hides the info text for persons.
    val linkState = partyLinkState(editedInput, roleSettings, DiditSdk.sessionStepData?.kybNotifyPartiesByEmail)
    // Passing the selected roles makes chips for those roles appear even outside the default list,
    // as long as they are offered.
    val offeredRoles = keyPersonEditorRoles(draft.selectedRoles, isCompany, roleSettings)
    // The list is remembered once with no keys. Each ISO alpha-2 code is mapped to alpha-3 and
    // then to a Country. Codes that do not map are dropped, and the result is sorted by name.
    val nationalityCountries = remember {
        Locale.getISOCountries()
            .mapNotNull { alpha2 -> CountryUtils.alpha2ToAlpha3(alpha2)?.let { Country.from(it) } }
            .sortedBy { it.name }
    }
    // The stored string is tried as an alpha-2 code first, then passed to Country.from. If neither
    // matches, the field shows empty text.
    val nationality = Country.fromAlpha2(draft.nationality) ?: Country.from(draft.nationality)
    val nameLabel = stringResource(if (isCompany) R.string.didit_kyb_editor_company_name else R.string.didit_kyb_editor_full_name)
    val countryLabel = stringResource(
        if (isCompany) R.string.didit_kyb_editor_country_of_incorporation else R.string.didit_kyb_editor_nationality,
    )
    val emailLabel = stringResource(if (isCompany) R.string.didit_kyb_editor_contact_email else R.string.didit_kyb_editor_email)

    // Focus is cleared before validating. Validation checks the editedInput built in this
    // composition, so it sees exactly what would be saved.
    fun save() {
        focusManager.clearFocus()
        val nextErrors = validateKeyPerson(context, editedInput, roleSettings, allowSkipVerification, fields).toMutableMap()
        // editedInput holds null for both blank and bad ownership text, so only the raw draft can
        // reveal text that failed to parse.
        if (draft.ownership.isNotBlank() && ownership == null) {
            nextErrors["ownership"] = context.getString(R.string.didit_kyb_validation_invalid_ownership)
        }
        // The map is replaced as a whole, so errors from an earlier attempt that no longer apply
        // disappear.
        errors = nextErrors
        if (nextErrors.isEmpty()) onSave(editedInput)
    }

    // Ownership and country are lambdas taking a Modifier, so the same content can sit in one row
    // or be stacked, depending on font scale.
    val ownershipField: @Composable (Modifier) -> Unit = { fieldModifier ->
        EditorField(
            label = stringResource(R.string.didit_kyb_editor_ownership),
            value = draft.ownership,
            onChange = { draft.ownership = it; errors = errors - "ownership" },
            error = errors["ownership"],
            keyboardType = KeyboardType.Decimal,
            modifier = fieldModifier,
        )
    }
    // The country box acts as a button that opens the modal. Its border turns to the danger color
    // while a nationality error is present.
    val countryField: @Composable (Modifier) -> Unit = { fieldModifier ->
        Column(fieldModifier) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        if (errors["nationality"] == null) FlowColors.current.lineStrong else FlowColors.current.danger,
                        RoundedCornerShape(14.dp),
                    )
                    .clickable(role = Role.Button) { countryPickerOpen = true }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(countryLabel, color = FlowColors.current.textSubtle, style = FlowType.rowText)
                Text(
                    nationality?.name.orEmpty(),
                    color = FlowColors.current.text,
                    style = FlowType.rowTitle.copy(fontWeight = FontWeight.Normal),
                )
            }
            // The error text is placed below the box, the same way EditorField places its own
            // error.
            EditorError(errors["nationality"])
        }
    }

    // The scrolling body takes weight(1f), so the save and remove footer stays pinned below it at
    // every content height.
    Column(modifier.fillMaxWidth().background(FlowColors.current.surface).padding(horizontal = 20.dp)) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When editing, the title uses companyName first, then fullName, then empty text.
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    if (!isExistingParty) {
                        stringResource(R.string.didit_kyb_editor_title_add)
                    } else {
                        stringResource(R.string.didit_kyb_editor_edit_name, initial?.companyName ?: initial?.fullName.orEmpty())
                    },
                    modifier = Modifier.weight(1f),
                    color = FlowColors.current.heading,
                    style = FlowType.titleSmall,
                )
                // A 44dp box gives the small close icon a larger touch target.
                Box(Modifier.size(44.dp).clickable(role = Role.Button, onClick = onDismiss), contentAlignment = Alignment.Center) {
                    Icon(painterResource(R.drawable.didit_ic_vf_x), stringResource(R.string.didit_common_close), Modifier.size(18.dp), tint = FlowColors.current.textSubtle)
                }
            }

            // Companies always get the company info text. Persons get info text only when
            // linkState is not null: true gives the person text and false gives the listed text.
            if (isCompany || linkState != null) {
                Text(
                    when {
                        isCompany -> stringResource(R.string.didit_kyb_editor_info_company)
                        linkState == true -> stringResource(R.string.didit_kyb_editor_info_person)
                        else -> stringResource(R.string.didit_kyb_editor_info_listed)
                    },
                    color = FlowColors.current.textSubtle,
                    style = FlowType.lede,
                )
            }

            // Only the shareholder section lets the user choose between person and company.
            val entityPicker = section == PartySection.SHAREHOLDER
            if (entityPicker) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    RoleChip(stringResource(R.string.didit_kyb_editor_entity_person), selected = !isCompany) {
                        draft.entityType = "person"
                    }
                    RoleChip(stringResource(R.string.didit_kyb_editor_entity_company), selected = isCompany) {
                        // Switching to company keeps only ubo and shareholder roles, and falls
                        // back to shareholder if neither remains. For example, [director, ubo]
                        // becomes [ubo] and [director] becomes [shareholder]. Switching back to
                        // person leaves the roles as they are.
                        draft.entityType = "company"
                        draft.selectedRoles = draft.selectedRoles
                            .mapNotNull {
                                when (it) {
                                    "ubo" -> "ubo"
                                    "shareholder" -> "shareholder"
                                    else -> null
                                }
                            }
                            .ifEmpty { listOf("shareholder") }
                    }
                }
            }

            EditorField(
                label = nameLabel,
                value = draft.name,
                onChange = { draft.name = it; errors = errors - "name" },
                error = errors["name"],
            )

            // The registration number is shown only for companies and never shows an error.
            if (isCompany) {
                EditorField(
                    label = stringResource(R.string.didit_kyb_editor_registration_number),
                    value = draft.registration,
                    onChange = { draft.registration = it },
                )
            }

            EditorField(
                label = emailLabel,
                value = draft.email,
                onChange = { draft.email = it; errors = errors - "email" },
                error = errors["email"],
                keyboardType = KeyboardType.Email,
            )
            // The email hint appears only for persons whose linkState is true.
            if (linkState == true && !isCompany) {
                Text(
                    stringResource(R.string.didit_kyb_editor_email_hint),
                    color = FlowColors.current.textSubtle,
                    style = FlowType.small,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                VfLabel(stringResource(R.string.didit_kyb_editor_role))
                DiditFlowRow(horizontalSpacing = 8.dp, verticalSpacing = 8.dp) {
                    // Each chip adds or removes its role from the draft, and clears the role
                    // error.
                    offeredRoles.forEach { role ->
                        RoleChip(
                            label = stringResource(roleLabel(role)),
                            selected = role in draft.selectedRoles,
                            onClick = {
                                draft.selectedRoles = if (role in draft.selectedRoles) draft.selectedRoles - role else draft.selectedRoles + role
                                errors = errors - "role"
                            },
                        )
                    }
                }
                EditorError(errors["role"])
            }

            // Large font scales stack ownership and country instead of sharing a row.
            if (LocalDensity.current.fontScale > 1.3f) {
                ownershipField(Modifier.fillMaxWidth())
                countryField(Modifier.fillMaxWidth())
            } else {
                // At normal font scale, ownership gets a fixed 120dp width and country fills the
                // rest of the row.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ownershipField(Modifier.width(120.dp))
                    countryField(Modifier.weight(1f))
                }
            }

            // One input is shown per filtered descriptor, and edits are stored in
            // draft.extraValues under the descriptor key.
            fields.forEach { descriptor ->
                EditorField(
                    label = keyPersonFieldLabel(context, descriptor),
                    value = draft.extraValues[descriptor.key].orEmpty(),
                    onChange = { draft.extraValues = draft.extraValues + (descriptor.key to it); errors = errors - descriptor.key },
                    error = errors[descriptor.key],
                    keyboardType = when {
                        // phone_number is checked before the descriptor type, so it always gets
                        // the phone keyboard.
                        descriptor.key == "phone_number" -> KeyboardType.Phone
                        descriptor.type == "number" -> KeyboardType.Decimal
                        descriptor.type == "email" -> KeyboardType.Email
                        else -> KeyboardType.Text
                    },
                )
            }

            // The switch is hidden whenever skipping is not allowed. Any value it left in the
            // draft is ignored by editedInput.
            if (canSkipVerification) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = draft.skip, onCheckedChange = { draft.skip = it })
                    Text(stringResource(R.string.didit_kyb_editor_skip_verification), color = FlowColors.current.text, style = FlowType.small)
                }
            }
        }

        // The footer sits outside the scroll area. The remove button appears only when onRemove is
        // given.
        Column(Modifier.fillMaxWidth().padding(bottom = 12.dp, top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(FlowColors.current.line))
            VfButton(VfAction(stringResource(R.string.didit_kyb_editor_save), onClick = { save() }).apply { expandForText = true })
            if (onRemove != null) {
                VfButton(VfAction(stringResource(R.string.didit_kyb_key_people_remove), style = FlowButtonKind.QUIET, onClick = onRemove).apply { expandForText = true })
            }
        }
    }

    // Choosing a country stores its alpha-2 code, clears the nationality error and closes the
    // modal. Dismissing only closes it.
    if (countryPickerOpen) {
        CountrySelectionModal(
            countries = nationalityCountries,
            selectedCountry = nationality,
            preselectedCountry = nationality,
            onCountrySelected = {
                draft.nationality = it.alpha2Code
                errors = errors - "nationality"
                countryPickerOpen = false
            },
            onDismiss = { countryPickerOpen = false },
        )
    }
}

/**
 * Shows a bordered single-line input with a label, an optional marker, a placeholder, a suffix and
 * error text. It tracks focus so that onFocusLost runs only when focus goes from focused to
 * unfocused. The first unfocused callback, which Compose sends on attach, therefore does not
 * trigger it.
 */
@Composable
fun EditorField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    isOptional: Boolean = false,
    placeholder: String? = null,
    onFocusLost: (() -> Unit)? = null,
) {
    var focused by remember { mutableStateOf(false) }
    val valueStyle = FlowType.rowTitle.copy(fontWeight = FontWeight.Normal)
    val textStyle = valueStyle.copy(color = FlowColors.current.text)
    Column(modifier, horizontalAlignment = Alignment.Start) {
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, if (error == null) FlowColors.current.lineStrong else FlowColors.current.danger, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(label, Modifier.weight(1f), color = FlowColors.current.textSubtle, style = FlowType.rowText)
                if (isOptional) {
                    Text(stringResource(R.string.didit_kyb_form_optional), color = FlowColors.current.textSubtle, style = FlowType.rowText)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { contentDescription = label }
                        .onFocusChanged {
                            if (it.isFocused) {
                                focused = true
                            } else if (focused) {
                                focused = false
                                onFocusLost?.invoke()
                            }
                        },
                    singleLine = true,
                    textStyle = textStyle,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                    cursorBrush = SolidColor(FlowColors.current.accent),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder is drawn in the same Box beneath the inner text
                            // field, and only while the value is empty.
                            if (value.isEmpty() && placeholder != null) {
                                Text(placeholder, color = FlowColors.current.textSubtle, style = textStyle)
                            }
                            innerTextField()
                        }
                    },
                )
                // The suffix is drawn beside the input using the value style, without the text
                // color.
                suffix?.let { Text(it, color = FlowColors.current.textSubtle, style = valueStyle) }
            }
        }
        EditorError(error)
    }
}

@Composable
private fun EditorError(error: String?) {
    // A null error draws nothing, so callers can always include this call.
    if (error != null) Text(error, color = FlowColors.current.dangerText, style = FlowType.small)
}

@Composable
private fun RoleChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The Checkbox role fits because several roles can be selected at once.
    ChoiceChip(label, selected, Role.Checkbox, onClick)
}

/**
 * Shows a pill-shaped toggle that inverts its colors when selected and adds a check icon.
 * toggleable ignores the proposed new value and only calls onClick, so the caller decides the next
 * state. The icon has no description because the toggle semantics already report the state.
 */
@Composable
fun ChoiceChip(label: String, selected: Boolean, role: Role, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) FlowColors.current.heading else FlowColors.current.surface)
            .border(1.dp, if (selected) FlowColors.current.heading else FlowColors.current.lineStrong, RoundedCornerShape(50))
            .toggleable(value = selected, role = role, onValueChange = { onClick() })
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (selected) {
            Icon(
                painterResource(R.drawable.didit_ic_vf_check),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = FlowColors.current.surface,
            )
        }
        Text(
            label,
            color = if (selected) FlowColors.current.surface else FlowColors.current.text,
            style = FlowType.quiet,
        )
    }
}

/**
 * Any role not listed, including "other", gets the generic other label.
 */
fun roleLabel(role: String): Int = when (role) {
    "ubo" -> R.string.didit_kyb_role_ubo
    "representative" -> R.string.didit_kyb_role_representative
    "director" -> R.string.didit_kyb_role_director
    "shareholder" -> R.string.didit_kyb_role_shareholder
    "settlor" -> R.string.didit_kyb_role_settlor
    "protector" -> R.string.didit_kyb_role_protector
    "beneficiary" -> R.string.didit_kyb_role_beneficiary
    "trustee" -> R.string.didit_kyb_role_trustee
    "chairman" -> R.string.didit_kyb_role_chairman
    "non_executive_director" -> R.string.didit_kyb_role_non_executive_director
    "legal_advisor" -> R.string.didit_kyb_role_legal_advisor
    "secretary" -> R.string.didit_kyb_role_secretary
    "authorized_signatory" -> R.string.didit_kyb_role_authorized_signatory
    "founder" -> R.string.didit_kyb_role_founder
    else -> R.string.didit_kyb_role_other
}

/**
 * The when is exhaustive over PartySection, so adding a section requires a starting role here. The
 * representative section starts with director.
 */
fun initialRoleFor(section: PartySection): String = when (section) {
    PartySection.UBO -> "ubo"
    PartySection.REPRESENTATIVE -> "director"
    PartySection.SHAREHOLDER -> "shareholder"
}

/**
 * Builds the role chip list in this order: the fallback roles, then the roles of enabled settings,
 * then the selected roles. distinct keeps the first occurrence, so that order holds. Companies are
 * limited to ubo and shareholder, and every role must pass isRoleOffered. For example, a selected
 * "founder" for a person comes after "other" if it is offered.
 */
fun keyPersonEditorRoles(
    selected: List<String>,
    company: Boolean,
    roleSettings: List<KybRoleSettingRaw>?,
): List<String> {
    val fallbackRoles = listOf("ubo", "shareholder", "director", "authorized_signatory", "secretary", "other")
    return (fallbackRoles + ((roleSettings ?: emptyList()).filter { it.enabled }.map { it.role }) + selected)
        .distinct()
        .filter { role ->
            if (company && role != "ubo" && role != "shareholder") return@filter false
            isRoleOffered(role, roleSettings)
        }
}
