package me.didit.sdk.features.questionnaire.components.inputs

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Index must be within items, otherwise IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
