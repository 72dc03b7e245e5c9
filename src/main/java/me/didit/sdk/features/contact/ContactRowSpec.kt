package me.didit.sdk.features.contact

/** The looks of a [ContactFactRows] row besides the plain one. */
enum class ContactRowStyle {
    /** The row the user should notice first: primary ink, medium weight. */
    Value,
}

/** One [ContactFactRows] row: its [text], shown plain when [style] is null. */
data class ContactRowSpec(val text: String, val style: ContactRowStyle? = null)
