/*
 * Reads the single URI's photo through readPhoto and returns it as a one-element list.
 */
package me.didit.sdk.features.investigator.ui

import android.content.Context
import android.net.Uri
import me.didit.sdk.features.investigator.InvestigatorPhoto
import me.didit.sdk.features.investigator.readPhoto

internal fun singlePhotos(context: Context, uri: Uri): List<InvestigatorPhoto> =
    listOf(readPhoto(context, uri))
