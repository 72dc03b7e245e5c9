/*
 * Renders the key-people confirmation step of a business verification flow and submits its result.
 * Every value it shows or edits is owned by the caller and passed in as Compose state or Kotlin
 * property references, then read and written through delegated properties, so edits made here land
 * back in the caller's state. The screen stacks a header, a title and description, an optional
 * beneficial-owner section with an optional listed-company declaration, an optional shareholder
 * section, a representatives section and an error line. The continue button validates every party,
 * highlights and reports the first invalid one, and otherwise builds a payload and hands it to the
 * coordinator.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybKeyPeopleDraft
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty0
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.buildListedCompanyDeclaration
import me.didit.sdk.models.kyb.isIsinAcceptable
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Holds fixed settings as plain fields and mutable screen state as delegates. It has no state of
 * its own, so it can be rebuilt on each composition without losing anything.
 */
private class KeyPeopleConfirmationBody(
    private val currentStep: Int,
    private val totalSteps: Int,
    private val onClose: () -> Unit,
    private val canContinue: Boolean,
    private val uboEnabled: Boolean,
    private val uboThreshold: Int,
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val roleSettings: List<KybRoleSettingRaw>,
    private val draft: KybKeyPeopleDraft,
    private val allowListedDeclaration: Boolean,
    private val shareholderEnabled: Boolean,
    private val shareholderThreshold: Int,
    sessionDataDelegate: State<SessionStepData?>,
    hasPrefilledDelegate: KProperty0<Boolean>,
    ubosDelegate: State<List<KybKeyPersonInput>>,
    invalidPartyIndexDelegate: MutableState<Int>,
    listedDeclaredDelegate: KMutableProperty0<Boolean>,
    declarationRestoredDelegate: KMutableProperty0<Boolean>,
    listedTypeDelegate: KMutableProperty0<String>,
    listedExchangeDelegate: KMutableProperty0<String>,
    listedIsinDelegate: KMutableProperty0<String>,
    isinTouchedDelegate: KMutableProperty0<Boolean>,
    listedParentDelegate: KMutableProperty0<String>,
    shareholdersDelegate: State<List<KybKeyPersonInput>>,
    representativesDelegate: State<List<KybKeyPersonInput>>,
    errorMessageDelegate: State<String?>,
    isLoadingDelegate: State<Boolean>,
    private val coordinator: KybCoordinator,
    private val context: Context,
    private val scope: CoroutineScope,
) {
  /**
   * The val delegates read the current value on every access. Reading a State inside invoke
   * therefore subscribes this composition to it. The var delegates write straight back into the
   * caller's MutableState or referenced property.
   */
  private val sessionData by sessionDataDelegate
  private val hasPrefilled: Boolean by hasPrefilledDelegate
  private val ubos by ubosDelegate
  /**
   * A value of -1 means no party is highlighted. The continue button sets it, and clicking any
   * party clears it.
   */
  private var invalidPartyIndex by invalidPartyIndexDelegate
  private var listedDeclared: Boolean by listedDeclaredDelegate
  private var declarationRestored: Boolean by declarationRestoredDelegate
  private var listedType: String by listedTypeDelegate
  private var listedExchange: String by listedExchangeDelegate
  private var listedIsin: String by listedIsinDelegate
  private var isinTouched: Boolean by isinTouchedDelegate
  private var listedParent: String by listedParentDelegate
  private val shareholders by shareholdersDelegate
  private val representatives by representativesDelegate
  private val errorMessage by errorMessageDelegate
  private val isLoading by isLoadingDelegate

  /**
   * Takes a ColumnScope because Modifier.weight below exists only in that scope, so it must be
   * called from inside a Column.
   */
  @Composable
  fun invoke(columnScope: ColumnScope) {
    with(columnScope) {
      FeatureStepsHeader(step = currentStep, totalSteps = totalSteps, onClose = onClose)

      // weight(1f) lets the scrolling content fill the height that is left, which keeps the button
      // and footer pinned beneath it.
      Column(
        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
      ) {
        Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(
            text = stringResource(R.string.didit_kyb_key_people_title),
            style = FlowType.title,
            color = ThemeManager.primary,
          )
          // If the company name is present and not blank, it is placed into either the prefilled
          // or the company description, depending on hasPrefilled. A null or blank name such as "
          // " falls through to the generic description.
          Text(
            text = sessionData?.kybCompany?.companyName
              ?.takeIf { it.isNotBlank() }
              ?.let { name ->
                stringResource(
                  if (hasPrefilled) R.string.didit_kyb_key_people_description_prefilled
                  else R.string.didit_kyb_key_people_description_company,
                  name,
                )
              } ?: stringResource(R.string.didit_kyb_key_people_description),
            style = FlowType.lede,
            color = FlowColors.current.textSubtle,
          )
        }

        // Both the beneficial-owner list and the listed-company declaration appear only when
        // uboEnabled is true. The declaration also needs allowListedDeclaration.
        if (uboEnabled) {
          SectionBlock(
            title = stringResource(R.string.didit_kyb_key_people_ubos_title),
            subtitle = stringResource(R.string.didit_kyb_key_people_ubos_desc, uboThreshold.toString()),
            sectionParties = ubos,
            allParties = keyPeople,
            roleSettings = roleSettings,
            highlightedIndex = invalidPartyIndex,
            onPartyClick = { party ->
              invalidPartyIndex = -1
              openEditEditor(keyPeople, draft, indexOfParty(keyPeople, party), PartySection.UBO)
            },
            addLabel = stringResource(R.string.didit_kyb_key_people_add_ubo),
            onAdd = { openAddEditor(draft, PartySection.UBO) },
          )
          if (allowListedDeclaration) {
            ListedCompanyDeclaration(
              declared = listedDeclared,
              onDeclaredChange = { declarationRestored = true; listedDeclared = it },
              type = listedType,
              onTypeChange = { declarationRestored = true; listedType = it },
              exchange = listedExchange,
              onExchangeChange = { declarationRestored = true; listedExchange = it },
              isin = listedIsin,
              onIsinChange = { declarationRestored = true; listedIsin = it; isinTouched = false },
              onIsinFocusLost = { isinTouched = true },
              showIsinError = isinTouched && !isIsinAcceptable(listedIsin),
              parent = listedParent,
              onParentChange = { declarationRestored = true; listedParent = it },
            )
          }
        }

        // The shareholder subtitle is formatted with both thresholds, first the shareholder one
        // and then the UBO one.
        if (shareholderEnabled) {
          SectionBlock(
            title = stringResource(R.string.didit_kyb_key_people_shareholders_title),
            subtitle = stringResource(
              R.string.didit_kyb_key_people_shareholders_desc,
              shareholderThreshold.toString(),
              uboThreshold.toString(),
            ),
            sectionParties = shareholders,
            allParties = keyPeople,
            roleSettings = roleSettings,
            highlightedIndex = invalidPartyIndex,
            onPartyClick = { party ->
              invalidPartyIndex = -1
              openEditEditor(keyPeople, draft, indexOfParty(keyPeople, party), PartySection.SHAREHOLDER)
            },
            addLabel = stringResource(R.string.didit_kyb_key_people_add_shareholder),
            onAdd = { openAddEditor(draft, PartySection.SHAREHOLDER) },
          )
        }

        // The representatives section is always shown, whatever the UBO and shareholder settings
        // are.
        SectionBlock(
          title = stringResource(R.string.didit_kyb_key_people_representatives_title),
          subtitle = stringResource(R.string.didit_kyb_key_people_representatives_desc),
          sectionParties = representatives,
          allParties = keyPeople,
          roleSettings = roleSettings,
          highlightedIndex = invalidPartyIndex,
          onPartyClick = { party ->
            invalidPartyIndex = -1
            openEditEditor(keyPeople, draft, indexOfParty(keyPeople, party), PartySection.REPRESENTATIVE)
          },
          addLabel = stringResource(R.string.didit_kyb_key_people_add_representative),
          onAdd = { openAddEditor(draft, PartySection.REPRESENTATIVE) },
        )

        // Shows the coordinator's error text when there is one. Clearing it at the start of each
        // continue press removes a stale message.
        errorMessage?.let { message ->
          Text(message, style = DiditTypography.smallCaption, color = Color(0xFFE53E3E))
        }
        Spacer(Modifier.height(DiditDimensions.spacingSM))
      }
      ButtonSeparator()
      Spacer(Modifier.height(DiditDimensions.spacingSM))
      PrimaryButton(
        text = if (isLoading) stringResource(R.string.didit_kyb_key_people_submitting)
        else stringResource(R.string.didit_kyb_key_people_continue_button),
        onClick = {
          coordinator.clearError()
          invalidPartyIndex =
            keyPeople.indexOfFirst {
              validation(context, roleSettings, sessionData, it) != null
            }
          if (invalidPartyIndex >= 0) {
            // Validation runs again on the failing party to get its message. The empty-string
            // fallback only matters if that second run returns null.
            val firstError =
              validation(context, roleSettings, sessionData, keyPeople[invalidPartyIndex]) ?: ""
            // The toast labels the party with its fullName, then its companyName, then the
            // untitled string, followed by the validation message.
            Toast.makeText(
              context,
              "${keyPeople[invalidPartyIndex].fullName ?: keyPeople[invalidPartyIndex].companyName ?: context.getString(R.string.didit_kyb_key_people_untitled)}: $firstError",
              Toast.LENGTH_LONG,
            ).show()
          } else {
            // Parties are submitted only after normalizingCustomFields has been applied to each of
            // them.
            val parties = keyPeople.map { it.normalizingCustomFields() }
            // The declaration is built from the allow flag and the current field values, so the
            // builder decides what is sent when declarations are disallowed or not declared.
            val declaration =
              buildListedCompanyDeclaration(
                allowListedDeclaration,
                listedDeclared,
                listedType,
                listedExchange,
                listedIsin,
                listedParent,
              )
            val payload =
              KybKeyPeopleSubmitPayload(
                parties = parties,
                listedCompanyDeclaration = declaration,
              )
            // Submission runs in the caller's scope, so this click handler does not suspend. While
            // isLoading is true, the button shows the submitting label and is disabled, which
            // blocks a second submission.
            scope.launch { coordinator.submitKeyPeople(payload) }
          }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canContinue && !isLoading,
      )
      // The powered-by footer sits below the button, outside the scrolling area.
      Spacer(Modifier.height(DiditDimensions.spacingMD))
      PoweredByView(modifier = Modifier.fillMaxWidth())
      Spacer(Modifier.height(DiditDimensions.spacingSM))
    }
  }
}
