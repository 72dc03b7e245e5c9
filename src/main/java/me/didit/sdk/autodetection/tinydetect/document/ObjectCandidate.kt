/*
 * Holds one scored, classed detection box with its `TinyBox` coordinates.
 */
package me.didit.sdk.autodetection.tinydetect.document

import me.didit.sdk.autodetection.tinydetect.TinyBox

internal class ObjectCandidate(val score: Float, val classId: Int, override val xmin: Float, override val ymin: Float, override val width: Float, override val height: Float) : TinyBox
