/*
 * Names the two kinds of camera choice: document or liveness.
 */
package me.didit.sdk.features.document.camera

enum class CameraChoiceKind {
    DOCUMENT,
    LIVENESS,
}
