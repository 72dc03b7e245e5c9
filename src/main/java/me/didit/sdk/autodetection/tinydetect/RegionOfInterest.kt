/*
 * Holds a region described by its center point plus width and height.
 */
package me.didit.sdk.autodetection.tinydetect

internal class RegionOfInterest(
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
)
