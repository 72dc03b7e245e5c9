package me.didit.sdk.features.kyb.components

/**
 * One configurable input field rendered in the form. `value` reads the current
 * form string off a [CompanyFormState].
 */
internal class ConfigurableField(
    val formKey: String,
    val configKey: String,
    val label: Int,
    val value: (CompanyFormState) -> String,
)
