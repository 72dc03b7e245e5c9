/*
 * Lists the phone verification delivery channels with their API strings, labels, icon names and
 * icon colors. from resolves an API string ignoring case and returns null for unknown values.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Phone verification delivery channel.
 * Values: "sms", "whatsapp", "telegram", "viber", "voice"
 */
enum class PhoneChannel(val value: String, val displayName: String) {

    /**
     * Gson maps the lowercase API strings to these constants, matching the value field.
     */
    @SerializedName("sms")
    SMS("sms", "SMS"),

    @SerializedName("whatsapp")
    WHATSAPP("whatsapp", "WhatsApp"),

    @SerializedName("telegram")
    TELEGRAM("telegram", "Telegram"),

    @SerializedName("viber")
    VIBER("viber", "Viber"),

    @SerializedName("voice")
    VOICE("voice", "Voice call");

    val iconName: String
        get() = when (this) {
            SMS -> "messages"
            WHATSAPP -> "whatsapp"
            TELEGRAM -> "telegram"
            VIBER -> "viber"
            VOICE -> "phone"
        }

    val iconColor: String
        get() = when (this) {
            SMS -> "#9DA1A1"
            WHATSAPP -> "#075E54"
            TELEGRAM -> "#0088cc"
            VIBER -> "#7360F2"
            VOICE -> "#34A853"
        }

    /**
     * Returns true for every channel.
     */
    val usesCustomIcon: Boolean
        get() = true

    companion object {
        fun from(value: String): PhoneChannel? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
