package me.didit.sdk.features.document

/** The faces of a document: which capture a photo, frame or line is talking about. */
enum class DocumentSide { FRONT, BACK }
