package me.didit.sdk.core.utils

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * The folder for one verification's capture files (video segments) in the cache dir. [begin]
 * starts it empty for a new verification; [end] deletes it with everything in it.
 */
class SessionCaptureFiles private constructor(private val dir: File) {
    @Volatile
    private var ended = false

    /** A new, uniquely named file with [extension] in the folder; null once the session ended. */
    fun newFile(extension: String): File? {
        if (ended) return null
        dir.mkdirs()
        return File(dir, "${UUID.randomUUID()}.$extension")
    }

    companion object {
        private const val DIR_NAME = "didit-capture"

        /** The running verification's files; null between verifications. */
        @Volatile
        var current: SessionCaptureFiles? = null
            private set

        /** Ends any previous session and starts an empty folder, which also drops files a killed process left. */
        @Synchronized
        fun begin(context: Context) {
            end()
            val dir = File(context.cacheDir, DIR_NAME)
            dir.deleteRecursively()
            current = SessionCaptureFiles(dir)
        }

        /** Deletes the current session's files; files it hands out afterwards are refused. */
        @Synchronized
        fun end() {
            val files = current ?: return
            current = null
            files.ended = true
            files.dir.deleteRecursively()
        }
    }
}
