/*
 * Turns a camera capture file into at most one photo, then deletes the file.
 */
package me.didit.sdk.features.investigator.ui

import java.io.File
import me.didit.sdk.features.investigator.InvestigatorPhoto
import me.didit.sdk.features.investigator.cameraPhoto

internal fun cameraPhotos(taken: Boolean, file: File): List<InvestigatorPhoto> {
    val photo = if (taken) {
        // Any failure reading or wrapping the bytes becomes null, which gives an empty list.
        runCatching { cameraPhoto(file.name, file.readBytes()) }.getOrNull()
    } else {
        null
    }

    file.delete()

    return listOfNotNull(photo)
}
