/*
 * Adapts a no-argument callback that calls handleAction with the captured coordinator and eight
 * mutable states. Unlike the Uri adapters, it captures no Context and receives no input, so
 * handleAction works only from the coordinator and the current state values.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.KybCoordinator

internal class DocumentUploadScreenLambda5(
    private val coordinator: KybCoordinator,
    private val state1: MutableState<Long?>,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<String?>,
    private val state4: MutableState<KybDocumentRecordDto?>,
    private val state5: MutableState<Boolean>,
    private val state6: MutableState<Boolean>,
    private val state7: MutableState<Boolean>,
    private val state8: MutableState<Boolean>
) : kotlin.jvm.functions.Function0<kotlin.Unit> {

    /**
     * Each call re-reads nothing itself; it only forwards the same captured references.
     */
    override fun invoke(): kotlin.Unit {
        return handleAction(coordinator, state1, state2, state3, state4, state5, state6, state7, state8)
    }
}
