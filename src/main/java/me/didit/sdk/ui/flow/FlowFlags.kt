package me.didit.sdk.ui.flow

/** Flow-scoped flags. */
object FlowFlags {
    /** When true, verification screens show the short legal text. */
    @Volatile
    var shortLegalText: Boolean = false
}
