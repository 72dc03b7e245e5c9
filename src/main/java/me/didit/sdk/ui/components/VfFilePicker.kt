/*
 * Turns a document pick or a camera capture into a checked VfFile and passes it, or an error
 * message, to the caller's callbacks. rememberVfFilePicker wires three activity-result launchers:
 * opening a document, capturing a photo into a cache file, and requesting camera permission, with
 * the gallery as the fallback route. Every result goes through loadPickedFile, which runs readFile
 * on the IO dispatcher; readFile reads the bytes, checks them through ImageProcessor and builds
 * the file, using pdfFile for a first-page preview.
 */
package me.didit.sdk.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.R
import me.didit.sdk.core.utils.DiditFileProvider
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor

/** Actions for choosing a file or taking a photo. */
class VfFilePicker(
    val chooseFile: () -> Unit,
    val takePhoto: () -> Unit,
)

internal val VF_UPLOAD_MIME_TYPES = arrayOf(
    "image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf",
)

/**
 * Target pixel width for both PDF first-page previews and image thumbnails; only the height is
 * derived.
 */
private const val PREVIEW_WIDTH = 600

/** Whole KB under 1 MB, one-decimal MB above. */
internal fun formatFileSize(bytes: Int, locale: Locale): String {
    // Example: 500 bytes is 0.49 KB, rounded to 0 and lifted to "1 KB"; 1,572,864 bytes is 1536
    // KB, so it prints "1.5 MB" with the locale's decimal mark.
    val kb = bytes / 1024.0
    return if (kb < 1024) "${max(1L, Math.round(kb))} KB"
    else String.format(locale, "%.1f MB", kb / 1024)
}

@Composable
internal fun rememberVfFilePicker(
    onPicked: (VfFile) -> Unit,
    onError: (String) -> Unit,
    mimeTypes: Array<String> = VF_UPLOAD_MIME_TYPES,
): VfFilePicker {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Launcher results arrive later than this composition, so callbacks and MIME types are read
    // through these states to get the newest values.
    val currentOnPicked by rememberUpdatedState(onPicked)
    val currentOnError by rememberUpdatedState(onError)
    val currentMimeTypes by rememberUpdatedState(mimeTypes)

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) loadPickedFile(scope, context, { currentOnPicked }, { currentOnError }, uri, false)
    }

    // The file the camera should write into; it is set before launch and cleared when the result
    // arrives, so a result with no pending path loads nothing.
    var pendingPhotoPath by remember { mutableStateOf<String?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val file = pendingPhotoPath?.let(::File)
        pendingPhotoPath = null
        if (success && file != null) {
            // With takenPhoto set, readFile uses a fixed name and MIME type and deletes this cache
            // file after reading it.
            loadPickedFile(scope, context, { currentOnPicked }, { currentOnError }, Uri.fromFile(file), true)
        }
    }

    val openGallery = { galleryLauncher.launch(currentMimeTypes) }

    // Falls back to the gallery when the camera can't be launched
    fun captureIntoFile() {
        // Each capture gets a fresh timestamped file in a cache subfolder, shared with the camera
        // app through the SDK's FileProvider authority.
        val dir = File(context.cacheDir, "didit-camera").apply { mkdirs() }
        val photo = File(dir, "photo-${System.currentTimeMillis()}.jpg")
        pendingPhotoPath = photo.path
        // Uri creation and launch both sit inside runCatching, so any failure clears the pending
        // path and opens the gallery instead.
        runCatching {
            cameraLauncher.launch(
                FileProvider.getUriForFile(
                    context,
                    DiditFileProvider.authority(context.packageName),
                    photo,
                ),
            )
        }.onFailure {
            pendingPhotoPath = null
            openGallery()
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            captureIntoFile()
        } else {
            // A refused permission does not end the flow; the user can still pick an existing
            // file.
            openGallery()
        }
    }

    val openCamera: () -> Unit = {
        // The runtime CAMERA request is only needed when the app declares the permission
        val declared = runCatching {
            // If reading the app's own manifest permissions throws, CAMERA counts as undeclared
            // and capture goes ahead without a request.
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions?.contains(Manifest.permission.CAMERA) == true
        }.getOrDefault(false)
        if (declared && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            captureIntoFile()
        }
    }

    // Built once with no keys; this holds because the launchers are stable and everything else is
    // read from updated state.
    return remember {
        VfFilePicker(openGallery, openCamera)
    }
}

private fun loadPickedFile(
    scope: CoroutineScope,
    context: Context,
    onPicked: () -> ((VfFile) -> Unit),
    onError: () -> ((String) -> Unit),
    uri: Uri,
    takenPhoto: Boolean,
) {
    // Decoding runs on IO and the result is delivered back on the scope's context; callbacks are
    // fetched through providers at delivery time.
    scope.launch {
        withContext(Dispatchers.IO) {
            readFile(context, uri, takenPhoto)
        }.onSuccess { onPicked()(it) }
            .onFailure {
                // Failures carry the localized message given to error or check; an exception
                // without a message falls back to the generic processing error.
                onError()(it.message ?: context.getString(R.string.didit_upload_error_processing_image))
            }
    }
}

/** Reads, decodes and validates a picked file; runs off the main thread. */
private fun readFile(context: Context, uri: Uri, takenPhoto: Boolean): Result<VfFile> = runCatching {
    val resolver = context.contentResolver
    // A capture is known to be JPEG, so only picked documents ask the resolver, and an unknown
    // type aborts with the processing error.
    val mime = if (takenPhoto) "image/jpeg"
    else resolver.getType(uri) ?: error(context.getString(R.string.didit_upload_error_processing_image))
    val name = if (takenPhoto) {
        context.getString(R.string.didit_vf_photo_name)
    } else {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: uri.lastPathSegment.orEmpty()
    }
    val bytes = resolver.openInputStream(uri)?.use(InputStream::readBytes)
        ?: error(context.getString(R.string.didit_upload_error_processing_image))
    // The capture file is removed as soon as its bytes are in memory, before any check that might
    // throw.
    if (takenPhoto) uri.path?.let { File(it).delete() }

    if (mime == "application/pdf") {
        // PDF bytes are size-checked as they are; the pair's second value fills the size into the
        // too-large message.
        val sizeCheck = ImageProcessor.isPoaFileSizeValid(bytes, true)
        check(sizeCheck.first) { context.getString(R.string.didit_upload_error_file_too_large_with_size, sizeCheck.second) }
        pdfFile(context, bytes, name)
    } else {
        val preview = ImageProcessor.decodeForPreview(bytes)
            ?: error(context.getString(R.string.didit_upload_error_processing_image))
        // Only an explicit false fails here; a null result lets the image through.
        check(ImageProcessor.isImageDimensionsValid(bytes) != false) {
            context.getString(R.string.didit_upload_error_image_too_small)
        }
        val isTiff = mime == "image/tiff"
        val sizeCheckBytes = ImageProcessor.uploadBytesForSizeCheck(bytes, preview, isTiff)
        val sizeCheck = ImageProcessor.isPoaFileSizeValid(sizeCheckBytes, false)
        check(sizeCheck.first) {
            context.getString(R.string.didit_upload_error_file_too_large_with_size, sizeCheck.second)
        }
        val thumbnail = scaled(preview)
        // TIFF keeps its original bytes; other images are re-encoded as JPEG for upload
        if (isTiff) {
            VfFile(bytes, mime, name, preview = thumbnail)
        } else {
            val jpeg = ImageProcessor.compressForFileUpload(preview)
                ?: error(context.getString(R.string.didit_upload_error_processing_image))
            VfFile(jpeg, "image/jpeg", name, preview = thumbnail)
        }
    }
}

private fun pdfFile(context: Context, data: ByteArray, name: String): VfFile {
    // PdfRenderer reads from a file descriptor, so the bytes go to a cache temp file first, and
    // finally deletes it on every path.
    val tempFile = File.createTempFile("upload", ".pdf", context.cacheDir)
    return try {
        tempFile.writeBytes(data)
        ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val pageCount = renderer.pageCount
                renderer.openPage(0).use { page ->
                    val width = PREVIEW_WIDTH
                    // Keeps the page's aspect ratio: a 612 by 792 page gives 600 * 792 / 612 = 776
                    // pixels high, never less than 1.
                    val height = (width.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // Filled white first so transparent page areas look like a blank page.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    VfFile(data, "application/pdf", name, pageCount, bitmap)
                }
            }
        }
    } catch (_: SecurityException) {
        // Encrypted / password-protected PDFs can't be read by PdfRenderer: mark them as locked
        VfFile(data, "application/pdf", name, locked = true)
    } catch (e: Exception) {
        // Any other failure still returns a usable PDF, just without page count or preview;
        // logging happens only when SDK logging is on.
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[VfFilePicker] PDF preview failed: ${e.message}")
        }
        VfFile(data, "application/pdf", name)
    } finally {
        tempFile.delete()
    }
}

private fun scaled(bitmap: Bitmap): Bitmap {
    if (bitmap.width <= PREVIEW_WIDTH) return bitmap
    // Height follows the same ratio: 1200 by 900 becomes 600 by 450.
    val height = (bitmap.height * PREVIEW_WIDTH / bitmap.width.toFloat()).toInt()
    return Bitmap.createScaledBitmap(bitmap, PREVIEW_WIDTH, height, true)
}
