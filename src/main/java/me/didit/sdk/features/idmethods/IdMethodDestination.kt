package me.didit.sdk.features.idmethods

/** Where a lookup or wallet answer leads: the flow completes, or a screen opens. */
internal sealed class IdMethodDestination {
    /** The method is done; the session's next step decides what follows. */
    object Complete : IdMethodDestination()

    /** Show [screen]. */
    data class Screen(val screen: IdMethodScreen) : IdMethodDestination()
}
