package me.didit.sdk.features.idmethods

/** Load state of the bank list. */
internal sealed class ConnectIdBanks {
    object Loading : ConnectIdBanks()
    object Failed : ConnectIdBanks()
    /**
     * chosen defaults to null, so a new list starts with nothing selected.
     */
    data class Ready(val banks: List<ConnectIdBank>, val chosen: String? = null) : ConnectIdBanks()
}
