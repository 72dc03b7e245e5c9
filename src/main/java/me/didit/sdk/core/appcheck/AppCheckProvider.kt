package me.didit.sdk.core.appcheck

import android.content.Context

internal object AppCheckProvider {

    /**
     * Double-checked init gives one source per process. Contexts passed on later calls do not
     * replace it.
     */
    @Volatile
    private var integrity: IntegrityTokenSource? = null

    private fun integrity(context: Context): IntegrityTokenSource =
        integrity ?: synchronized(this) {
            integrity ?: PlayIntegrityTokenSource(context).also { integrity = it }
        }

    // Warms up the shared integrity token source ahead of use.
    fun warmUp(context: Context) = integrity(context).warmUp()

    /**
     * Each attestor gets a new challenge client but shares the integrity source.
     */
    fun attestor(context: Context): AppCheckAttestor = AppCheckAttestor(
        AppCheckChallengeClient(),
        integrity(context),
        context.packageName,
    )

    // Builds a liveness handoff client on top of this context's attestor.
    fun livenessHandoff(context: Context): LivenessHandoffClient = LivenessHandoffClient(attestor(context))
}
