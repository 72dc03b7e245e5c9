package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * One workflow step as received from the backend: its node id and status.
 */
data class SessionWorkflowStepRaw(
    @SerializedName("node_id") val nodeId: String? = null,
    @SerializedName("status") val status: String? = null,
)
