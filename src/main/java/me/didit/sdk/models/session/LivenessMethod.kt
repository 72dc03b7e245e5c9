package me.didit.sdk.models.session

/** Face liveness method configured for the session; [value] is the API string. */
enum class LivenessMethod(val value: String) {
    PASSIVE("PASSIVE"),
    ACTIVE_3D("ACTIVE_3D"),
    FLASHING("FLASHING");

    companion object {
        /** The method named [value] (case is ignored), or null when unrecognised. */
        fun from(value: String): LivenessMethod? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
