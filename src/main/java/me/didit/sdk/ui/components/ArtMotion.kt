package me.didit.sdk.ui.components

/** Motion applied to an op. */
enum class ArtMotion { SPIN, SCAN }
