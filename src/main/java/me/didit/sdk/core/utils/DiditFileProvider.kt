package me.didit.sdk.core.utils

import androidx.core.content.FileProvider
import me.didit.sdk.R

/**
 * The SDK's own FileProvider, serving the camera shots written to `cacheDir/didit-camera`. Its own
 * class and authority keep it apart from any FileProvider the host app declares.
 */
class DiditFileProvider : FileProvider(R.xml.didit_sdk_file_paths) {
    companion object {
        /** The provider's authority in the app [packageName]. */
        fun authority(packageName: String): String = "$packageName.didit.fileprovider"
    }
}
