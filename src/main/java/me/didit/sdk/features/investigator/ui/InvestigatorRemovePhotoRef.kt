/*
 * Callable wrapper that passes the given photo to the controller's removePhoto; it holds only the
 * controller reference.
 */
package me.didit.sdk.features.investigator.ui

import me.didit.sdk.features.investigator.InvestigatorController
import me.didit.sdk.features.investigator.InvestigatorPhoto

internal class InvestigatorRemovePhotoRef(private val receiver: InvestigatorController) {

    operator fun invoke(photo: InvestigatorPhoto) {
        receiver.removePhoto(photo)
    }
}
