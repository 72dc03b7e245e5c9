package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

/** Maps a list index to the key of the state at that index. */
class StateListKeyLambda(
    private val key: (UsState) -> Any,
    private val items: List<UsState>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
