package me.didit.sdk.features.document.ui

/**
 * A zoom level as the camera controls' restart block passes it: the list it offers and the
 * value it reports on a tap (the zoom levels and zoom change of [BottomControls]).
 */
typealias CameraDetectionHint = Double
