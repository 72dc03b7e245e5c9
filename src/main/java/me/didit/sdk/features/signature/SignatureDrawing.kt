package me.didit.sdk.features.signature

/** One finished drawing: its vector strokes plus the aspect ratio the signer
 * drew it in. */
data class SignatureDrawing(
    val strokes: List<List<SignaturePoint>>,
    val aspect: Float,
)
