package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.didit.sdk.features.kyb.UsState

/** Renders one state row, marking it selected when its code matches the selected code. */
class StateListItemLambda(
    private val items: List<UsState>,
    private val selectedStateCode: String,
    private val onStateSelected: (UsState) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val state = items[index]
        // Only the selected code is uppercased, so "ca" selects a state whose code is "CA", never
        // one stored as "ca".
        StateListItem(
            state = state,
            isSelected = state.code == selectedStateCode.uppercase(),
            onClick = { onStateSelected(state) },
        )
    }
}
