package me.didit.sdk.features.questionnaire.components.inputs

/** Content type that is always null. */
internal object NullContentTypeLambda : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so none is told apart.
     */
    override fun invoke(item: Any?): Any? = null
}
