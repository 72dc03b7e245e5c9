/*
 * Declares three document example values, BLUR, CUT and GLARE, with no extra data.
 */
package me.didit.sdk.features.document

enum class DocumentExample { BLUR, CUT, GLARE }
