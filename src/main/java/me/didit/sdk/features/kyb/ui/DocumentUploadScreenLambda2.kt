/*
 * Adapts a one-argument callback that takes a possibly null Uri, passing it to handleFirstUri
 * together with the captured context, coordinator and seven mutable states. The states are held by
 * reference, so anything handleFirstUri writes to them is seen by every reader of the same
 * MutableState.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.KybCoordinator

internal class DocumentUploadScreenLambda2(
    private val context: Context,
    private val coordinator: KybCoordinator,
    private val state1: MutableState<Long?>,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<String?>,
    private val state4: MutableState<KybDocumentRecordDto?>,
    private val state5: MutableState<Boolean>,
    private val state6: MutableState<Boolean>,
    private val state7: MutableState<Boolean>
) : kotlin.jvm.functions.Function1<Uri?, kotlin.Unit> {

    /**
     * The Uri is forwarded exactly as received, null included, so any null handling is left to
     * handleFirstUri.
     */
    override fun invoke(uri: Uri?): kotlin.Unit {
        return handleFirstUri(context, coordinator, state1, state2, state3, state4, state5, state6, state7, uri)
    }
}
