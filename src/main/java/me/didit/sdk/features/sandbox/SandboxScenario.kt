package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

/** One catalog entry as the backend sends it; every field may be absent. */
data class SandboxScenarioRaw(
    @SerializedName("slug") val slug: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("default_status") val defaultStatus: String? = null,
    @SerializedName("group") val group: String? = null,
    @SerializedName("features") val features: List<String>? = null,
)

/**
 * A scenario a sandbox session can be armed with: its [slug], a display [title], the status it
 * ends in, its picker [group] key and the feature codes it exercises.
 */
internal data class SandboxScenario(
    val slug: String,
    val title: String,
    val defaultStatus: String?,
    val group: String?,
    val features: List<String>,
) {
    companion object {
        /** A missing title shows the slug; missing features mean none. */
        fun from(raw: SandboxScenarioRaw): SandboxScenario {
            val slug = raw.slug.orEmpty()
            return SandboxScenario(slug, raw.title ?: slug, raw.defaultStatus, raw.group, raw.features.orEmpty())
        }
    }
}
