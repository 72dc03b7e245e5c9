package me.didit.sdk.features.idmethods

/**
 * The parties named by the ConnectID disclosure heading.
 *
 * @param representativeName The digital wallet presenting the credential.
 * @param beneficiaryName The organisation receiving the information,
 *   or null when there is no beneficiary to name.
 * @param beneficiaryLogoUrl The logo of the organisation receiving the
 *   information, or null when there is none.
 * @param dataSharingDescription
 *   The cloud API's data sharing description, or null when it did not send one.
 */
public data class ConnectIdParties(
    public val representativeName: String,
    public val beneficiaryName: String?,
    public val beneficiaryLogoUrl: String?,
    public val dataSharingDescription: String?,
)
