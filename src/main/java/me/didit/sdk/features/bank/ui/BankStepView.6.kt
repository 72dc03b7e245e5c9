package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankScopeRow
import me.didit.sdk.features.bank.BankScopes
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.icons.DiditIcons
import me.didit.sdk.ui.theme.Colors
import me.didit.sdk.ui.theme.Spacing
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.ui.theme.Typography

@Composable
fun BankScopeRows(scopes: BankScopes) {
    VfList(showsChevrons = true) {
        BankModel.scopeRows(scopes).forEach { row: BankScopeRow ->
            row {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 gives the text column all leftover width, keeping the icons pinned
                    // right.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.micro)) {
                        Text(row.label, style = Typography.bodyStrong, color = Colors.textPrimary)
                        Text(row.value, style = Typography.label, color = Colors.textMuted)
                    }
                    // The checkmark and its spacer appear only on highlighted rows.
                    if (row.highlighted) {
                        Icon(DiditIcons.CheckmarkCircleFill, contentDescription = null, tint = Colors.success, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.size(Spacing.comfortable))
                    }
                    Icon(DiditIcons.ChevronRight, contentDescription = null, tint = Colors.textMuted, modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}

@Composable
private fun passwordNote(isConnect: Boolean = false): BankNote {
    val app = appName()
    // Connect flows get the credential wording and others the password wording; each falls back to
    // its generic string when there is no app name.
    val text = if (isConnect) {
        app?.let { stringResource(R.string.didit_bank_credential_note, it) }
            ?: stringResource(R.string.didit_bank_credential_note_generic)
    } else {
        app?.let { stringResource(R.string.didit_bank_password_note, it) }
            ?: stringResource(R.string.didit_bank_password_note_generic)
    }
    return BankNote(
        text = text,
        iconRes = R.drawable.didit_ic_bank_lock
    )
}

@Composable
private fun sessionOpenNote(): BankNote =
    BankNote(stringResource(R.string.didit_bank_session_open_note))

/**
 * Null and empty parts are dropped before joining, so a name with mask "1234" gives "name - 1234",
 * a missing mask gives just the name, and neither gives "".
 */
private fun BankState.connectedDescription(): String =
    listOfNotNull(institution?.name, accountMask)
        .filter { it.isNotEmpty() }
        .joinToString(" - ")

/**
 * A blank app name counts as absent, so the notes use their generic wording rather than inserting
 * whitespace.
 */
private fun appName(): String? = ThemeManager.appName?.takeIf { it.isNotBlank() }
