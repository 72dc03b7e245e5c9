package me.didit.sdk.features.investigator

/** A photo: file name, MIME type and bytes. */
class InvestigatorPhoto(val name: String, val mimeType: String, val bytes: ByteArray)
