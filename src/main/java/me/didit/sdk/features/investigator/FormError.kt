/*
 * Declares the two form error kinds, MISSING and SEND.
 */
package me.didit.sdk.features.investigator

enum class FormError { MISSING, SEND }
