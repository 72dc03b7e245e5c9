package me.didit.sdk.ui.components

import androidx.annotation.DrawableRes

/**
 * One action button.
 *
 * [style] is a [FlowButtonKind]: [FlowButtonKind.PRIMARY] by default.
 */
class VfAction(
    val label: String,
    val style: FlowButtonKind = FlowButtonKind.PRIMARY,
    /** Whether the button is enabled. */
    val enabled: Boolean = true,
    /** Whether the button shows its loading state. */
    val loading: Boolean = false,
    /** Optional `R.drawable.*` icon for the button. */
    @param:DrawableRes val icon: Int? = null,
    val onClick: () -> Unit,
) {
    /** Let the label span the full slot width instead of its intrinsic width. */
    var expandForText: Boolean = false

    /** Test tag for the rendered button. */
    var testTag: String? = null
}
