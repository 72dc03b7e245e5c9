package me.didit.sdk.features.idmethods

import com.google.gson.JsonObject

/**
 * Transport for the ID Lookup + Wallet backend surface.
 *
 * Every method is `suspend` and returns a [Result].
 */
internal interface IdMethodsTransport {
    // --- ID Lookup --------------------------------------------------------

    /** The connect-ID banks available for the given [claims]. */
    suspend fun connectIdBanks(
        participantsUri: String? = null,
        claims: List<String>? = null,
    ): Result<List<ConnectIdBank>>

    /** Verify via ID Lookup. */
    suspend fun submitLookup(
        sessionToken: String,
        country: String?,
        fields: Map<String, String>,
        selfie: String? = null,
    ): Result<IdLookupResponse>

    /** Current session-level ID Lookup state. */
    suspend fun lookupStatus(sessionToken: String): Result<IdLookupResponse>

    // --- Wallet -----------------------------------------------------------

    /**
     * Start a wallet flow. [authorisationServerId] optionally picks the
     * provider to start with.
     */
    suspend fun startWallet(
        sessionToken: String,
        walletId: String,
        country: String,
        device: WalletDevice,
        returnUrl: String,
        authorisationServerId: String? = null,
    ): Result<WalletStartResult>

    /** One step of an in-progress wallet flow. */
    suspend fun walletAction(
        sessionToken: String,
        walletVerificationId: String,
        action: WalletAction,
        personalCode: String? = null,
        phoneNumber: String? = null,
        credentialResponse: JsonObject? = null,
    ): Result<WalletActionResult>

    /** Refresh the current wallet state. */
    suspend fun walletStatus(
        sessionToken: String,
        walletVerificationId: String,
    ): Result<WalletStatusResult>
}
