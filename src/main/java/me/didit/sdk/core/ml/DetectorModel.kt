package me.didit.sdk.core.ml

/**
 * The detector models the SDK downloads. Each variant is the full set of files one detector
 * loads; variants are tried in order until one is accepted.
 */
enum class DetectorModel(val variants: List<List<ModelAsset>>) {
    /** Document detector: the network, then its metadata. */
    TINY_DOCUMENT(listOf(listOf(ModelAsset("models/tiny_document.bin"), ModelAsset("models/tiny_document.meta")))),

    /** Face detector: the packed model first, the plain one as fallback. */
    TINY_FACE(listOf(listOf(ModelAsset("models/tiny_face.bfpk")), listOf(ModelAsset("models/tiny_face.bin")))),

    /** Head-pose network with its face geometry. */
    TINY_POSE(listOf(listOf(ModelAsset("models/tiny_pose.bin")))),
}
