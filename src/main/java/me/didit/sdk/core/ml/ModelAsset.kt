package me.didit.sdk.core.ml

/**
 * One downloadable model file: [path] is both the URL suffix and the cache-relative path. When
 * [sha256] (lowercase hex) is set, the download and the cached copy must match it.
 */
data class ModelAsset(
    val path: String,
    val sha256: String? = null,
)
