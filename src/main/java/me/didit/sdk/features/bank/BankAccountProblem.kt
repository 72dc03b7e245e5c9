package me.didit.sdk.features.bank

/** Why an account or credential value is refused, with the name the API reports it under. */
internal enum class BankAccountProblem(val wire: String) {
    REQUIRED("required"),
    CHARSET("charset"),
    COUNTRY_MISMATCH("country_mismatch"),
    LENGTH("length"),
    FORMAT("format"),
    CHECKSUM("checksum"),
    REJECTED("rejected"),
}
