/*
 * Renders a tappable Compose card summarizing one KYB party, switching between company and person
 * presentation based on entityType. The composable derives a display name, a " · "-joined line of
 * role labels and a link state from partyLinkState, which also receives the session's
 * notify-by-email default. These are laid out in a bordered row with an avatar, a title with a
 * KYB/KYC badge, and a chevron. hasError only changes the border colour, and the whole row invokes
 * onEdit.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.partyLinkState
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * Summary card for one key person (KYB): avatar, name, roles, and whether they will
 * be sent a link. Tapping it calls [onEdit].
 */
@Composable
fun KeyPersonCard(
    person: KybKeyPersonInput,
    onEdit: () -> Unit,
    hasError: Boolean = false,
    modifier: Modifier = Modifier,
    /** The application's configured roles, used to decide whether this party gets a link. */
    roleSettings: List<KybRoleSettingRaw>? = null,
) {
    val c = FlowColors.current
    val isCompany = person.entityType == "company"
    // A null or blank name falls back to the untitled string resource.
    val name = (if (isCompany) person.companyName else person.fullName)?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.didit_kyb_key_people_untitled)

    val roles = person.effectiveRoles
    val isUBO = "ubo" in roles
    // Companies count as shareholders even without that role, so they always take the
    // ownership-prefix path and the "also" phrasing below.
    val isShareholder = "shareholder" in roles || isCompany
    // Example: a UBO with ownershipPercent 25 and roles [ubo, director] yields the owns label
    // formatted with 25, then the "also director" label. The ubo role itself is skipped because
    // the owns label already stands for it.
    val rolesLine = buildList {
        if (isUBO || isShareholder) {
            // A null, zero or negative ownership adds no owns entry, and the number is formatted
            // with the device's default locale.
            person.ownershipPercent?.takeIf { it > 0 }?.let {
                add(stringResource(R.string.didit_kyb_key_people_owns, NumberFormat.getNumberInstance().format(it)))
            }
            if (isCompany) add(stringResource(R.string.didit_kyb_key_people_company))
        }
        for (role in roles) {
            // Skips whichever role the ownership prefix represents: ubo for a UBO, otherwise
            // shareholder. A UBO who is also a shareholder still gets the "also shareholder"
            // label.
            if (isUBO && role == "ubo") continue
            if (!isUBO && isShareholder && role == "shareholder") continue
            // Once the ownership context applies, the remaining roles use the "also" wording, and
            // anything else falls back to the plain roleLabel text.
            add(
                if (isUBO || isShareholder) when (role) {
                    "authorized_signatory" -> stringResource(R.string.didit_kyb_key_people_also_authorized_signatory)
                    "director" -> stringResource(R.string.didit_kyb_key_people_also_director)
                    "secretary" -> stringResource(R.string.didit_kyb_key_people_also_secretary)
                    "ubo" -> stringResource(R.string.didit_kyb_key_people_also_ubo)
                    "shareholder" -> stringResource(R.string.didit_kyb_key_people_also_shareholder)
                    "other" -> stringResource(R.string.didit_kyb_key_people_also_other)
                    else -> stringResource(roleLabel(role))
                } else stringResource(roleLabel(role))
            )
        }
    }.joinToString(" · ")

    // A missing session or setting passes null through to partyLinkState.
    val notifyDefault = DiditSdk.sessionStepData?.kybNotifyPartiesByEmail
    val linkIntent = partyLinkState(person, roleSettings, notifyDefault)

    val shape = RoundedCornerShape(16.dp)
    // clip comes before background and border so both follow the rounded shape, and clickable
    // comes before padding so the padded area is part of the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(1.dp, if (hasError) c.danger else c.line, shape)
            .clickable(role = Role.Button, onClick = onEdit)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar — a rounded square with the company glyph, or initials for a person.
        Box(
            modifier = Modifier.size(32.dp)
                .clip(if (isCompany) RoundedCornerShape(10.dp) else CircleShape)
                .background(c.surface3),
            contentAlignment = Alignment.Center,
        ) {
            if (isCompany) {
                Icon(painterResource(R.drawable.didit_ic_vf_building), null, Modifier.size(18.dp), tint = c.heading)
            } else {
                // The initials are the first letter of the first and last whitespace-separated
                // words, so "ada king lovelace" gives "AL" and a single word gives one letter.
                // Locale.ROOT avoids locale-specific case mapping.
                val parts = name.trim().split(Regex("\\s+"))
                val initials = (parts.first().take(1) + (if (parts.size > 1) parts.last().take(1) else ""))
                    .uppercase(Locale.ROOT)
                Text(initials, style = FlowType.number, color = c.heading)
            }
        }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name fill the remaining width, which keeps the badge pinned
                // at the end.
                Text(
                    name, style = FlowType.rowTitle, color = c.heading,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    if (isCompany) "KYB" else "KYC",
                    style = FlowType.small, color = c.textSubtle,
                    modifier = Modifier.background(c.surface3, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp),
                )
            }
            // The line is empty only when nothing was added, for example a person with no roles.
            if (rolesLine.isNotEmpty()) {
                Text(rolesLine, style = FlowType.rowText, color = c.textSubtle)
            }
            // A null state hides this row. true shows the mail icon with the gets-link text, and
            // false shows the list icon with the listed-only text.
            linkIntent?.let { gets ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painterResource(if (gets) R.drawable.didit_ic_vf_mail else R.drawable.didit_ic_vf_list),
                        null, Modifier.size(12.dp), tint = c.textSubtle,
                    )
                    Text(
                        stringResource(if (gets) R.string.didit_kyb_key_people_gets_link else R.string.didit_kyb_key_people_listed_only),
                        style = FlowType.rowText, color = c.textSubtle,
                    )
                }
            }
        }

        // The chevron is decorative with no content description; the Button role on the row
        // conveys the action.
        Icon(painterResource(R.drawable.didit_ic_vf_chevron_right), null, Modifier.size(18.dp), tint = c.textSubtle)
    }
}
