package me.didit.sdk.features.face.ui

/** Which intro the selfie flow shows. */
internal enum class SelfieIntroMode { SELFIE, FLASHING, AGE, MATCH }
