package me.didit.sdk.features.signature

/** A field's validation failure to show under its control. */
data class SignatureFieldError(val fieldId: String, val problem: SignatureFieldProblem)
