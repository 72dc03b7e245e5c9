/*
 * Flattens a finished Link outcome into plain string fields and rebuilds a typed BankLinkResult
 * from them. The companion factories turn a success or an exit into this flat form, and the result
 * property reads it back with any kind other than "success" treated as an exit.
 */
package me.didit.sdk.features.bank.link

internal data class BankLinkReplay(
    val kind: String,
    val linkId: String?,
    val connectionId: String?,
    val checkId: String?,
    val reason: String?,
    val step: String?,
    val mode: String?,
    val access: String?,
) {
    /**
     * Success comes back with resumed set, and a null linkId becomes empty. An unmatched reason
     * wire falls back to FAILED, and a null step stays null.
     */
    val result: BankLinkResult
        get() = when (kind) {
            "success" -> BankLinkResult.Success(BankLinkSuccess(
                linkId = linkId.orEmpty(),
                connectionId = connectionId,
                checkId = checkId,
                resumed = true,
                mode = BankLinkMode.of(mode),
                access = BankLinkAccess.of(access),
            ))
            else -> BankLinkResult.Exit(BankLinkExit(
                reason = BankLinkExitReason.entries.firstOrNull { it.wire == reason }
                    ?: BankLinkExitReason.FAILED,
                step = step?.let { BankLinkStep.of(it) },
                true,
            ))
        }

    companion object {
        /**
         * Always records step "done" and no reason.
         */
        fun success(success: BankLinkSuccess) = BankLinkReplay(
            kind = "success",
            linkId = success.linkId,
            connectionId = success.connectionId,
            checkId = success.checkId,
            reason = null,
            step = "done",
            mode = success.mode.wire,
            access = success.access.wire,
        )

        /**
         * The link id, mode and access are passed in separately, and the connection and check ids
         * are always null.
         */
        fun exit(exit: BankLinkExit, linkId: String?, mode: BankLinkMode, access: BankLinkAccess) = BankLinkReplay(
            kind = "exit",
            linkId = linkId,
            connectionId = null,
            checkId = null,
            reason = exit.reason.wire,
            step = exit.step?.wire,
            mode = mode.wire,
            access = access.wire,
        )
    }
}
