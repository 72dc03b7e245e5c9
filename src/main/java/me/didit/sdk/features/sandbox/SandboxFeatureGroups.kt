package me.didit.sdk.features.sandbox

/**
 * Static feature → risk-group dictionary.
 * Used to filter scenarios so that only those relevant to the current session's features are shown.
 */
internal object SandboxFeatureGroups {

    /** One risk group: an id plus all the features it covers. */
    private data class RiskFeatureGroup(
        val id: String,
        val features: List<String>,
    )

    private val riskFeatureGroups: List<RiskFeatureGroup> = listOf(
        RiskFeatureGroup("document", listOf("ID_VERIFICATION")),
        RiskFeatureGroup("face", listOf("LIVENESS", "FACEMATCH")),
        RiskFeatureGroup("aml", listOf("AML")),
        RiskFeatureGroup("database_validation", listOf("DATABASE_VALIDATION")),
        RiskFeatureGroup("ip_analysis", listOf("LOCATION")),
        RiskFeatureGroup("poa", listOf("PROOF_OF_ADDRESS")),
        RiskFeatureGroup("nfc", listOf("NFC")),
        RiskFeatureGroup("phone", listOf("PHONE")),
        RiskFeatureGroup("email", listOf("EMAIL")),
        RiskFeatureGroup("kyb", listOf("KYB_DOCUMENTS", "KYB_REGISTRY", "KYB_KEY_PEOPLE")),
    )

    // Flat feature → risk-group-id map (all features that belong to a group).
    private val featureToGroupId: Map<String, String> = buildMap {
        for (group in riskFeatureGroups) {
            for (feature in group.features) {
                // A feature listed in two groups would map to the later group only. These keys are
                // scenario feature codes, which are separate from the session codes below (e.g.
                // "FACEMATCH" here, "FACE_MATCH" there).
                put(feature, group.id)
            }
        }
    }

    // Session feature → risk-group-ids.
    private val sessionFeatureToGroupIds: Map<String, List<String>> = mapOf(
        "OCR" to listOf("document"),
        "OCR_BACK" to listOf("document"),
        "NFC" to listOf("nfc"),
        "FACE" to listOf("face"),
        "LIVENESS" to listOf("face"),
        "AGE_ESTIMATION" to listOf("face"),
        "FACE_MATCH" to listOf("face"),
        "PHONE" to listOf("phone"),
        "PHONE_VERIFICATION" to listOf("phone"),
        "EMAIL" to listOf("email"),
        "EMAIL_VERIFICATION" to listOf("email"),
        "PROOF_OF_ADDRESS" to listOf("poa"),
        "AML" to listOf("aml"),
        "AML_MONITORING" to listOf("aml"),
        "IP_ANALYSIS" to listOf("ip_analysis"),
        "DATABASE_VALIDATION" to listOf("database_validation"),
        "KYB_REGISTRY" to listOf("kyb"),
        "KYB_DOCUMENTS" to listOf("kyb"),
        "KYB_KEY_PEOPLE" to listOf("kyb"),
        "KYB_COMPANY_AML" to listOf("kyb", "aml"),
    )

    /**
     * Computes the set of relevant risk-group ids from the session feature codes.
     */
    fun getRelevantRiskGroupIds(sessionFeatures: List<String>): Set<String> {
        val groups = mutableSetOf<String>()
        for (feature in sessionFeatures) {
            // Unknown session codes are skipped. An empty session list gives an empty set, which
            // hides every scenario that has group-mapped features.
            sessionFeatureToGroupIds[feature]?.let { groups.addAll(it) }
        }
        return groups
    }

    /**
     * Returns true if the scenario is in scope for the current session, based on its `features` field.
     *
     * If a scenario has no group-mapped `features`, keep it visible.
     * Otherwise it shows if it intersects the session's relevant risk groups.
     */
    fun isScenarioInScope(scenario: SandboxScenario, relevantGroupIds: Set<String>): Boolean {
        // Unmapped scenario features are dropped. For example, ["LIVENESS", "X"] gives {"face"}.
        val scenarioGroupIds = scenario.features.mapNotNull { featureToGroupId[it] }.toSet()
        // This check comes before the intersection. Otherwise an empty relevant set would hide
        // scenarios that have nothing to match against.
        if (scenarioGroupIds.isEmpty()) return true // no mapping → keep visible
        return scenarioGroupIds.any { it in relevantGroupIds }
    }

    /**
     * Filters the catalog by status and scope, applying feature scoping.
     */
    fun scenariosEndingIn(
        catalog: List<SandboxScenario>,
        status: String,
        sessionFeatures: List<String>,
    ): List<SandboxScenario> {
        val relevantGroupIds = getRelevantRiskGroupIds(sessionFeatures)
        return catalog.filter {
            // The status match is exact and case-sensitive.
            it.defaultStatus == status && isScenarioInScope(it, relevantGroupIds)
        }
    }

    /**
     * Groups scenarios by the [SandboxPickerGroup] category of their `group` key,
     * sorted in the category order.
     */
    @Suppress("unused")
    fun grouped(scenarios: List<SandboxScenario>): List<Pair<SandboxPickerGroup?, List<SandboxScenario>>> {
        if (scenarios.isEmpty()) return emptyList()

        // If no scenario has a group, return a single group with null as the key
        if (scenarios.none { it.group != null }) {
            // With no group keys at all, the picker gets one unlabeled section in input order.
            return listOf(null to scenarios)
        }

        // Null and unknown group keys both resolve to OTHER. groupBy keeps input order within each
        // section, and sections follow enum declaration order.
        return scenarios
            .groupBy { scenario -> SandboxPickerGroup.of(scenario.group) }
            .toList()
            .sortedBy { (group, _) -> group.ordinal }
    }
}
