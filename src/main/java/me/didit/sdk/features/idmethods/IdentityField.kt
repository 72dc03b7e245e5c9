package me.didit.sdk.features.idmethods

/** The identity fields a user may supply. */
enum class IdentityField { NAME, BIRTH, ADDRESS, PHONE, EMAIL, BANK }
