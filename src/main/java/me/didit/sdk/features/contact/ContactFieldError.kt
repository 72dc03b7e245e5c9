package me.didit.sdk.features.contact

/** The phone and email field rejection codes. */
enum class ContactFieldError {
    // Phone
    PHONE_INCOMPLETE,
    PHONE_VOIP,
    PHONE_TEMPORARY,
    // Email
    EMAIL_INVALID,
    EMAIL_WORK_ONLY,
    EMAIL_TEMPORARY,
    EMAIL_BOUNCES,
    /**
     * Last constant, so codes added after it leave existing ordinals unchanged.
     */
    EMAIL_BREACHED,
}
