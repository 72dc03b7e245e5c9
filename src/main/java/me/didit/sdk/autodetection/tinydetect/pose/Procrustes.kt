package me.didit.sdk.autodetection.tinydetect.pose

/** A least-squares alignment (Procrustes fit). */
internal class Procrustes(val rotation: Array<DoubleArray>, val scale: Double)
