/*
 * Declares six document-flow actions as plain enum constants with no extra data.
 */
package me.didit.sdk.features.document

enum class DocumentAction { TRY_AGAIN, PHOTOGRAPH_BACK, PHOTOGRAPH_FRONT, UPLOAD_INSTEAD, CHOOSE_ANOTHER, CHANGE_COUNTRY }
