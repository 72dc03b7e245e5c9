package me.didit.sdk.features.poa.ui

import me.didit.sdk.models.session.POADocumentType

/**
 * Action callbacks for every interactive control on the PoA flow, bundled into one value. Defaults are
 * no-ops so callers only override what they use.
 */
internal class PoaActions(
    val changeCountry: () -> Unit = {},
    val showAccepted: () -> Unit = {},
    val selectDocument: (POADocumentType) -> Unit = {},
    val takePhoto: () -> Unit = {},
    val chooseFile: () -> Unit = {},
    val send: () -> Unit = {},
    val resend: () -> Unit = {},
    val chooseAnother: () -> Unit = {},
)
