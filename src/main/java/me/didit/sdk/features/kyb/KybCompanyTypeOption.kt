/*
 * Pairs a company-type code with the label shown for it.
 */
package me.didit.sdk.features.kyb

internal data class KybCompanyTypeOption(
    val code: String,
    val label: String,
)
