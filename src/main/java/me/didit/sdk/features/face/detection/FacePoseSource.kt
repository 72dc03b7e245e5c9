package me.didit.sdk.features.face.detection

/** Where a head-pose reading came from. */
internal enum class FacePoseSource(val value: String) {
    /**
     * This value string is what toReading writes under "source".
     */
    MODEL("model"),
    KEYPOINTS("keypoints"),
}
