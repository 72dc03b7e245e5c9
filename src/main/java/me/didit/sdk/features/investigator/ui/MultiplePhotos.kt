/*
 * Reads one photo per URI through readPhoto and keeps the URI order, so an empty list gives no
 * photos.
 */
package me.didit.sdk.features.investigator.ui

import android.content.Context
import android.net.Uri
import me.didit.sdk.features.investigator.InvestigatorPhoto
import me.didit.sdk.features.investigator.readPhoto

internal fun multiplePhotos(uris: List<Uri>, context: Context): List<InvestigatorPhoto> =
    uris.map { readPhoto(context, it) }
