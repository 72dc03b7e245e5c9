package me.didit.sdk.features.kyb.ui

/** The group a document was requested for and the group it was filed under, if any. */
data class FiledElsewhere(val requestedGroup: String, val filedGroup: String?)
