/*
 * Bundles the key people confirmation screen's values and callbacks into one object that can be
 * passed as a Function2<Composer, Int, Unit>. When it is called with a composer and a changed
 * mask, it passes all of its captured fields, together with those two arguments, to
 * KeyPeopleConfirmationScreenLambda. The name and date fields are plain Strings, not State, so an
 * instance keeps the values it was built with.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composer

/**
 * Silences the static-analysis warning about the fourteen constructor parameters.
 */
@Suppress("LongParameterList")
internal class KeyPeopleConfirmationLambda(
    private val profileEditable: Boolean,
    private val onFirstNameChange: (String) -> Unit,
    private val firstNameState: String,
    private val onDobChange: (String) -> Unit,
    private val dobState: String,
    private val onLastNameChange: (String) -> Unit,
    private val lastNameState: String,
    private val onNationalityChange: (String) -> Unit,
    private val onContinue: () -> Unit,
    private val submitting: Boolean,
    private val submitError: String?,
    private val onResubmit: (String) -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // changedFlags and defaultFlags from construction are passed next to the per-call changed
        // value, not merged with it.
        KeyPeopleConfirmationScreenLambda(
            profileEditable = profileEditable,
            onFirstNameChange = onFirstNameChange,
            firstNameState = firstNameState,
            onDobChange = onDobChange,
            dobState = dobState,
            onLastNameChange = onLastNameChange,
            lastNameState = lastNameState,
            onNationalityChange = onNationalityChange,
            onContinue = onContinue,
            submitting = submitting,
            submitError = submitError,
            onResubmit = onResubmit,
            changedFlags = changedFlags,
            defaultFlags = defaultFlags,
            composer = composer,
            changed = changed
        )
    }
}
