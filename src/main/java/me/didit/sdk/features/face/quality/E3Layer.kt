/*
 * Holds one layer's flat weight array w and bias array b.
 */
package me.didit.sdk.features.face.quality

class E3Layer(val w: FloatArray, val b: FloatArray)
