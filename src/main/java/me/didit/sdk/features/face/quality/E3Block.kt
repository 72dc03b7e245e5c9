package me.didit.sdk.features.face.quality

/** One depthwise separable convolution block (depthwise 3x3 stride 2, then pointwise 1x1). */
class E3Block(
    val depthwise: E3Layer,
    val pointwise: E3Layer,
)
