package me.didit.sdk.features.investigator

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.WhiteLabelCustomizationRaw

/** A request for information: the thread so far and what the person may still send. */
data class InvestigatorRequest(
    @SerializedName("status") val status: String?,
    @SerializedName("can_reply") val canReply: Boolean,
    @SerializedName("deadline_at") val deadlineAt: String?,
    @SerializedName("continue_url") val continueUrl: String?,
    @SerializedName("max_text_length") val maxTextLength: Int,
    @SerializedName("max_files") val maxFiles: Int,
    @SerializedName("messages") val messages: List<Message>?,
    @SerializedName("language") override val language: String,
    @SerializedName("organization_name") override val organizationName: String,
    @SerializedName("customization") override val customization: WhiteLabelCustomizationRaw?,
    @SerializedName("copy") val copy: Map<String, String>,
) : InvestigatorPayload {

    /** One message of the thread; [author] is "person", "agent" or the system. */
    data class Message(
        @SerializedName("author") val author: String,
        @SerializedName("created_at") val createdAt: String?,
        @SerializedName("text") val text: String?,
        @SerializedName("attachments") val attachments: List<Attachment>?,
    )

    /** A file sent with a message. */
    data class Attachment(@SerializedName("name") val name: String)
}
