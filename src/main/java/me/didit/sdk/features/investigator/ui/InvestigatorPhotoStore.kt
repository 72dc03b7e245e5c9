package me.didit.sdk.features.investigator.ui

import android.content.Context
import android.net.Uri
import java.io.File
import me.didit.sdk.features.investigator.InvestigatorPhoto

/** Turns what the pickers and the camera hand back into photos. */
internal object InvestigatorPhotoStore {
    fun readSingle(context: Context, uri: Uri): List<InvestigatorPhoto> = singlePhotos(context, uri)

    fun readMultiple(uris: List<Uri>, context: Context): List<InvestigatorPhoto> = multiplePhotos(uris, context)

    /** The shot in [file] when [taken]; the file is deleted either way. */
    fun readCamera(taken: Boolean, file: File): List<InvestigatorPhoto> = cameraPhotos(taken, file)
}
