package me.didit.sdk.models.kyb

/**
 * KYB helpers for key-people field descriptors and per-role party link settings.
 */

/** Search-by-registration-number wire value. */
const val KYB_SEARCHED_BY_REGISTRATION_NUMBER: String = "registration_number"

/**
 * Parse raw key-people field descriptors. Entries may be plain key strings or
 * `{key, label?, required?, type?}` maps; blank keys are dropped and the first
 * descriptor per key wins.
 */
fun keyPeopleFieldDescriptors(raw: List<Any?>?): List<KybKeyPeopleFieldDescriptor> =
    (raw ?: emptyList()).mapNotNull { entry ->
        when (entry) {
            is String -> entry.takeIf { it.isNotBlank() }?.let { KybKeyPeopleFieldDescriptor(it) }
            is Map<*, *> -> {
                // A map without a non-blank string key is dropped; later entries with the same key
                // are removed by distinctBy.
                val key = (entry["key"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Required is true only for a Boolean true; a missing value or the string "true"
                // gives false.
                KybKeyPeopleFieldDescriptor(
                    key,
                    entry["label"] as? String,
                    entry["required"] == true,
                    entry["type"] as? String,
                )
            }
            else -> null
        }
    }.distinctBy { it.key }

/**
 * Whether a party with the given role needs an email. A role without settings
 * requires one; otherwise the role must be enabled and require KYC.
 */
fun partyRequiresEmail(
    role: String?,
    skipVerification: Boolean?,
    roleSettings: List<KybRoleSettingRaw>?,
): Boolean {
    if (skipVerification == true) return false
    val setting = roleSettings?.firstOrNull { it.role == role }
    return setting == null || (setting.enabled && setting.requireKyc)
}

/**
 * Link state of a party: `true` / `false` when it can be decided from the role
 * link flags, `null` when some roles have no explicit flag and the party is not
 * notified by email.
 */
fun partyLinkState(
    party: KybKeyPersonInput,
    settings: List<KybRoleSettingRaw>?,
    notifyByEmail: Boolean?,
): Boolean? {
    // Checked first, so a skipped party is always false and never null.
    if (party.skipVerification == true) return false
    // Roles whose settings carry an explicit link flag for this entity type.
    val decidedRoles = party.effectiveRoles.filter { role ->
        val setting = settings?.firstOrNull { it.role == role }
        // Companies read companyGetsLink; every other entity type reads personGetsLink.
        val linkFlag = setting?.let { if (party.entityType == "company") it.companyGetsLink else it.personGetsLink }
        linkFlag != null
    }
    // Each flagged role is checked alone through a single-role copy, so one linking role is enough
    // to return true.
    if (decidedRoles.any { role ->
            partyRequiresEmail(party.copy(role = role, roles = listOf(role)), settings)
        }
    ) {
        return true
    }
    // With unflagged roles left and email notification not explicitly on, the state stays
    // undecided.
    if (decidedRoles.size != party.effectiveRoles.size && notifyByEmail != true) return null
    return partyRequiresEmail(party, settings)
}

/**
 * Whether any of the party's roles gets a link. An explicit link flag wins;
 * without one the role must be unset or enabled with KYC. Persons below the
 * role's ownership threshold get no link.
 */
fun partyRequiresEmail(party: KybKeyPersonInput, roleSettings: List<KybRoleSettingRaw>?): Boolean {
    if (party.skipVerification == true) return false
    return party.effectiveRoles.any { role ->
        val setting = roleSettings?.firstOrNull { it.role == role }
        val linkFlag = if (party.entityType == "company") setting?.companyGetsLink else setting?.personGetsLink
        // An explicit flag overrides enabled and requireKyc, so a false flag blocks the role even
        // when KYC is required.
        val getsLink = linkFlag ?: (setting == null || (setting.enabled && setting.requireKyc))
        if (!getsLink) return@any false
        val ownership = party.ownershipPercent
        // The threshold applies only to persons whose ownership is known.
        if (party.entityType != "person" || ownership == null) return@any true
        val threshold = setting?.linkOwnershipThreshold
        // Ownership equal to the threshold qualifies: with threshold 25, 25 gets a link and 24
        // does not.
        threshold == null || !(ownership < threshold)
    }
}

/** A role is enabled unless its settings say otherwise. */
fun isRoleEnabled(role: String, roleSettings: List<KybRoleSettingRaw>?): Boolean =
    roleSettings?.firstOrNull { it.role == role }?.enabled ?: true

/** Only the `ubo` and `shareholder` roles can be switched off by settings. */
fun isRoleOffered(role: String, roleSettings: List<KybRoleSettingRaw>?): Boolean =
    if (role != "ubo" && role != "shareholder") true else isRoleEnabled(role, roleSettings)

/** True when any key person is still pending. */
fun hasBlockingKeyPeople(pending: List<KeyPeoplePending>?): Boolean =
    (pending ?: emptyList()).any { it.status == "pending" }
