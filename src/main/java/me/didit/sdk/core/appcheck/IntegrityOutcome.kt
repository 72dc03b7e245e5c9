package me.didit.sdk.core.appcheck

/** Result of an integrity token request. */
internal sealed interface IntegrityOutcome {

    /** A token bound to the requested digest. */
    data class Token(val value: String) : IntegrityOutcome

    /** No token; [code] is sent as the upload's `app_check_error`. */
    data class Failure(val code: String) : IntegrityOutcome
}
