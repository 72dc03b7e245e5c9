package me.didit.sdk.features.document.components

/** Content type used when none is given: always null. */
object CountrySelectionModalKtCountryListDefaultContentType : (Any?) -> Nothing? {

    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
