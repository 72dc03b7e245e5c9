package me.didit.sdk.features.signature

/** Delivers the file's pages by opening its PDF bytes. */
internal class SignaturePagesLoader(
    private val coordinator: SignatureCoordinator,
) {
    /**
     * Only Pdf files are accepted; any other SignatureFile throws ClassCastException.
     */
    suspend operator fun invoke(file: SignatureFile): SignaturePages =
        coordinator.openPdf((file as SignatureFile.Pdf).bytes)
}
