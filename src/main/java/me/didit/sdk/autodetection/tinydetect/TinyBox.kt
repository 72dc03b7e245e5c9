/*
 * Read-only contract for a box given by its minimum corner and size.
 */
package me.didit.sdk.autodetection.tinydetect

internal interface TinyBox {
    val xmin: Float
    val ymin: Float
    val width: Float
    val height: Float
}
