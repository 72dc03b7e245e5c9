package me.didit.sdk.features.signature

/** Why a field needs attention. */
enum class SignatureFieldProblem {
    REQUIRED, TOO_LONG, TOO_SHORT, PATTERN, DATE_RANGE, TYPED_TEXT, IMAGE,
    REFUSED,
    CONNECTION,
}
