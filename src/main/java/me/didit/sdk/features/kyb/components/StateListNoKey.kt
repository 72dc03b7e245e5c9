package me.didit.sdk.features.kyb.components

/** Default content type for state list items: none. */
object StateListNoKey : (Any?) -> Any? {
    /**
     * Null for every item gives all rows one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
