/*
 * Value type pairing a score and an integer index with a category name.
 */
package me.didit.sdk.autodetection.tinydetect

data class TinyCategory(
    val score: Float,
    val index: Int,
    val categoryName: String,
)
