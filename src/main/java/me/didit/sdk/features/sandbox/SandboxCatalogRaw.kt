package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

/**
 * Catalog response envelope. Every field is nullable so a lenient body parses; an
 * absent `scenarios` array collapses to an empty catalog rather than failing the fetch.
 */
data class SandboxCatalogRaw(
    @SerializedName("scenarios") val scenarios: List<SandboxScenarioRaw>? = null,
)
