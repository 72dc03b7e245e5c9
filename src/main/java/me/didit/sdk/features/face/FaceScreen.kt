/*
 * Names the three screens of the face step: consent, intro and capture.
 */
package me.didit.sdk.features.face

enum class FaceScreen { CONSENT, INTRO, CAPTURE }
