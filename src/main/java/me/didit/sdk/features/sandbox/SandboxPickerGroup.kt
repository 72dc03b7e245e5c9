package me.didit.sdk.features.sandbox

import androidx.annotation.StringRes
import me.didit.sdk.R

/**
 * Category groups shown as section headers in the sandbox scenario picker.
 * Mapped from `SandboxScenario.group`.
 */
internal enum class SandboxPickerGroup(val key: String, @param:StringRes val heading: Int) {
    /**
     * Declaration order is the section order in grouped(), so reordering entries reorders the
     * picker.
     */
    ID_DOCUMENT  ("id_document",  R.string.didit_sandbox_group_id_document),
    SELFIE       ("selfie",       R.string.didit_flow_step_selfie),
    PHONE_EMAIL  ("phone_email",  R.string.didit_sandbox_group_phone_email),
    ADDRESS      ("address",      R.string.didit_flow_step_address),
    QUESTIONNAIRE("questionnaire", R.string.didit_flow_step_form),
    DATABASE     ("database",     R.string.didit_sandbox_group_database),
    AML          ("aml",          R.string.didit_sandbox_group_aml),
    BANK         ("bank",         R.string.didit_flow_step_bank),
    LOCATION     ("location",     R.string.didit_flow_step_location),
    SIGNATURE    ("signature",    R.string.didit_flow_step_signature),
    COMPANY      ("company",      R.string.didit_flow_step_company),
    OTHER        ("other",        R.string.didit_sandbox_group_other);

    /**
     * Matching is exact and case-sensitive. A null or unrecognized key falls back to OTHER, so
     * keys must stay unique and OTHER must exist.
     */
    companion object {
        /** Resolves a backend `group` key to the matching section (or [OTHER]). */
        fun of(key: String?): SandboxPickerGroup = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
