package me.didit.sdk.core.nfc

import com.google.gson.annotations.SerializedName

/** JPKI descriptor consumed by the NFC module. */
data class JpkiStep(
    /** Challenge to be signed with the JPKI signature certificate. */
    @SerializedName("challenge") val challenge: String? = null,
    /** Certificate types to read. */
    @SerializedName("certificate_types") val certificateTypes: List<String>? = null,
) {
    /** Returns the challenge if non-null + non-blank, otherwise null. */
    val usableChallenge: String?
        get() = challenge?.takeIf { it.isNotBlank() }

    /** Whether the server asked for the signature certificate. */
    val requestsSignature: Boolean
        get() = certificateTypes?.contains(CERTIFICATE_SIGNATURE) == true

    /**
     * of("jpki", null) gives an empty JpkiStep, whose usableChallenge is null and
     * requestsSignature is false. Any other protocol gives null.
     */
    companion object {
        /**
         * Compared with exact, case-sensitive equality. It is also listed in
         * NfcStepRegistry.CHIP_PROTOCOLS.
         */
        const val CHIP_PROTOCOL: String = "jpki"
        const val CERTIFICATE_SIGNATURE: String = "signature"

        /** Selects a [JpkiStep] only when the wrapped chip_protocol matches `"jpki"`. */
        fun of(chipProtocol: String?, block: JpkiStep?): JpkiStep? =
            if (chipProtocol == CHIP_PROTOCOL) (block ?: JpkiStep()) else null
    }
}
