package me.didit.sdk.models.kyb

/**
 * Resolved visibility + required map for every KYB field on the company form.
 *
 * Resolution: start from [DEFAULT] and layer caller-supplied rules on top.
 */
class KybFieldsConfig private constructor(
    private val rules: Map<String, KybFieldRule>
) {
    /**
     * Keys with no rule are hidden.
     */
    fun isShown(key: String): Boolean = rules[key]?.enabled == true

    fun isRequired(key: String): Boolean {
        val r = rules[key] ?: return false
        // A required flag on a hidden field never counts.
        return r.enabled && r.required
    }

    companion object {
        // Every configurable field is shown; only incorporation_date is required by default.
        private val DEFAULTS: Map<String, KybFieldRule> = KYB_CONFIGURABLE_FIELDS
            .associateWith {
                KybFieldRule(enabled = true, required = it == "incorporation_date")
            }

        val DEFAULT: KybFieldsConfig = KybFieldsConfig(DEFAULTS)

        fun resolve(config: Map<String, KybFieldRule>?): KybFieldsConfig {
            if (config == null) return DEFAULT
            // Caller rules replace whole default rules per key; keys the caller omits keep their
            // default.
            val merged = DEFAULTS + config
            return KybFieldsConfig(merged)
        }
    }
}
