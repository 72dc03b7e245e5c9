/*
 * Lists three kinds of photo error, which InvestigatorForm holds as photoError.
 */
package me.didit.sdk.features.investigator

enum class PhotoError { TYPE, SIZE, COUNT }
