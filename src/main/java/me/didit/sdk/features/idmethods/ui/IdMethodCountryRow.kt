package me.didit.sdk.features.idmethods.ui

/**
 * The session's country plus the action available when it can be changed; the action is null when
 * it can't.
 */
class IdMethodCountryRow(
    val countryCode: String,
    val onChangeCountry: (() -> Unit)?,
)
