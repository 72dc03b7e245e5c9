/*
 * Lets the companion's platform PDF opener be called like a function.
 */
package me.didit.sdk.features.signature

/** Reference to [SignatureCoordinator.Companion.openWithPlatform]. */
internal class SignatureCoordinatorOpenPagesReference(private val receiver: SignatureCoordinator.Companion) {
    /**
     * Errors thrown by openWithPlatform pass through unchanged.
     */
    suspend operator fun invoke(bytes: ByteArray): SignaturePages = receiver.openWithPlatform(bytes)
}
