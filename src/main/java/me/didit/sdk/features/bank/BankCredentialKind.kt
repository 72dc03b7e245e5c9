package me.didit.sdk.features.bank

/** Field kinds of the credential fields, by their wire name. */
enum class BankCredentialKind(val wire: String) {
    /**
     * The wire match is case-sensitive.
     */
    TEXT("text"), PASSWORD("password"), CHOICE("choice"), OTP("otp");
}
