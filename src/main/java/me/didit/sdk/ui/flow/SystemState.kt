package me.didit.sdk.ui.flow

/**
 * System states the flow can show in place of a step.
 */
enum class SystemState {

    OUR_ERROR,

    COULD_NOT_LOAD,

    OFFLINE,

    STEP_NOT_AVAILABLE,

    NOT_AVAILABLE,

    EXPIRED,
}
