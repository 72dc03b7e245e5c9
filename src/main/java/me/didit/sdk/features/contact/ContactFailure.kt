package me.didit.sdk.features.contact

/**
 * The typed failures of the contact step.
 */
sealed class ContactFailure {
    /** The code is wrong. */
    data object WrongCode : ContactFailure()

    /** The code expired. */
    data object CodeExpired : ContactFailure()

    /** The destination was rejected with the field error [error]. */
    data class Field(val error: ContactFieldError) : ContactFailure()

    /** No sends are left for this contact. */
    data object SendsExhausted : ContactFailure()

    /** Too many tries too fast, with an optional wait in seconds. */
    data class TooManyTries(val retryAfterSeconds: Int?) : ContactFailure()

    /** The phone probably belongs to another country, with a suggested number and country. */
    data class CountryMismatch(val suggestedNumber: String, val suggestedCountry: String) : ContactFailure()

    /** A verify attempt with no outstanding send. */
    data object NotSent : ContactFailure()

    /** Any failure outside the other cases. */
    data object Other : ContactFailure()
}
