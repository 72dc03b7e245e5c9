/*
 * Renders a questionnaire answer that collects files: the files already attached, each with a
 * remove button, a dashed box that opens a source sheet while fewer than maxFiles are attached,
 * and a password dialog. Camera, gallery and document picks all go through processFile, which
 * reads the bytes, re-encodes decodable images as JPEG through compressImage, and then either
 * appends a new QuestionnaireFileInfo through onFilesChange or, when PdfRenderer cannot open a
 * PDF, parks the file in the pending state and opens the password dialog. The composable keeps no
 * file list of its own: files comes from the caller and every change is reported as a whole new
 * list, so the caller must pass the updated list back for rows to appear.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import me.didit.sdk.R
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireFileInfo
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * File upload component for questionnaire — dashed-border box + row-based file list.
 */
@Composable
internal fun QuestionnaireFileUpload(
    question: QuestionnaireQuestion,
    files: List<QuestionnaireFileInfo>,
    onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
) {
    val context = LocalContext.current
    val maxFiles = question.maxFiles
    // Image questions get camera and gallery sources, an image-only document filter and
    // image-specific labels; any other type gets only the document picker with no MIME filter.
    val isImageType = question.type == QuestionType.IMAGE
    var showSourceSheet by remember { mutableStateOf(false) }
    // These four pending values hold a PDF that PdfRenderer rejected until the password dialog is
    // confirmed, because processFile returns before building a QuestionnaireFileInfo for it.
    var pendingFileUri by remember { mutableStateOf<Uri?>(null) }
    var pendingFileName by remember { mutableStateOf("") }
    var pendingFileMimeType by remember { mutableStateOf("") }
    var pendingFileData by remember { mutableStateOf<ByteArray?>(null) }
    // Holds what the user types in the dialog; every close path resets it to empty so the next
    // locked file starts with a blank field.
    var passwordText by remember { mutableStateOf("") }
    var showPasswordDialog by remember { mutableStateOf(false) }
    // Controls whether the add box and its caption are shown; for example, with maxFiles 3 and
    // three files attached both are hidden, so the user must remove a row to add another.
    val canAddMore = files.size < maxFiles
    // Camera launcher
    var cameraImageUri by remember { mutableStateOf<Uri?>(null) }

    // TakePicture only reports success or failure, so the target URI is kept in cameraImageUri
    // when the camera is launched and read back here.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) {
            // A failed or cancelled capture skips processing, and nothing is added.
            cameraImageUri?.let { uri ->
                processFile(context, uri, files, maxFiles, onFilesChange) { _, fileUri, fileName, mimeType, data ->
                    pendingFileUri = fileUri; pendingFileName = fileName; pendingFileMimeType = mimeType; pendingFileData = data; showPasswordDialog = true
                }
            }
        }
    }

    // Gallery launcher
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri?.let {
            // A null URI means the picker was closed without a choice, and nothing happens.
            processFile(context, it, files, maxFiles, onFilesChange) { _, fileUri, fileName, mimeType, data ->
                pendingFileUri = fileUri; pendingFileName = fileName; pendingFileMimeType = mimeType; pendingFileData = data; showPasswordDialog = true
            }
        }
    }

    // Document launcher
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let {
            processFile(context, it, files, maxFiles, onFilesChange) { _, fileUri, fileName, mimeType, data ->
                pendingFileUri = fileUri; pendingFileName = fileName; pendingFileMimeType = mimeType; pendingFileData = data; showPasswordDialog = true
            }
        }
    }

    // Existing rows come first and the add box last, with the allowed-types caption under it.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // File rows
        files.forEach { file ->
            FileRow(
                file = file,
                onRemove = {
                    onFilesChange(files.filter { it.id != file.id })
                },
            )
        }

        // Add file button (dashed border box)
        if (canAddMore) {
            // The whole bordered box is the tap target; it only opens the source sheet, and the
            // launchers start from the sheet.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
                    .clickable { showSourceSheet = true }
                    .dashedBorder(
                        color = ThemeManager.pillText.copy(alpha = 0.3f),
                        cornerRadius = DiditDimensions.radiusMedium,
                    ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                ) {
                    // Icon
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(ThemeManager.surface2)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.didit_ic_document_upload),
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = ThemeManager.pillText,
                        )
                    }
                    Column (
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                    Text(
                        text = stringResource(
                            if (isImageType) R.string.didit_questionnaire_file_add_image
                            else R.string.didit_questionnaire_file_add_file,
                        ),
                        color = ThemeManager.primary,
                        style = FlowType.lede,
                    )
                    Text(
                        text = stringResource(R.string.didit_questionnaire_file_upload_subtitle),
                        color = ThemeManager.pillText.copy(alpha = 0.7f),
                        style = FlowType.small,
                    )
                    }
                }
            }

            // Shown only together with the add box, so it vanishes once the limit is reached.
            Text(
                text = stringResource(
                    if (isImageType) R.string.didit_questionnaire_file_allowed_image
                    else R.string.didit_questionnaire_file_allowed_all,
                ),
                color = ThemeManager.surface1,
                style = FlowType.caption,
            )
        }
    }

    // Source selection bottom sheet
    if (showSourceSheet) {
        // The sheet covers 40 percent of the height and lists one to three sources depending on
        // isImageType.
        SdkBottomSheet(
            onDismissRequest = { showSourceSheet = false },
            containerColor = ThemeManager.background,
            fillMaxHeightFraction = 0.4f,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.didit_questionnaire_file_select_source),
                    modifier = Modifier.padding(bottom = DiditDimensions.spacingMD),
                    color = ThemeManager.onBackground,
                    style = FlowType.sheetTitle,
                )

                if (isImageType) {
                    Text(
                        text = stringResource(R.string.didit_questionnaire_file_upload_camera),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The sheet is closed before the external activity starts, so it
                                // is not still showing when the user comes back.
                                showSourceSheet = false
                                // A fresh URI is created for each capture, so an earlier photo
                                // file is never reused as the output target.
                                val uri = createTempImageUri(context)
                                cameraImageUri = uri
                                // cameraImageUri must be set before launch, because the result
                                // callback reads it to locate the written image.
                                cameraLauncher.launch(uri)
                            }
                            .padding(vertical = DiditDimensions.spacingMD),
                        color = ThemeManager.onBackground,
                        style = FlowType.lede,
                    )
                    Text(
                        text = stringResource(R.string.didit_questionnaire_file_upload_gallery),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showSourceSheet = false
                                // ImageOnly keeps videos out of the system photo picker.
                                galleryLauncher.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            }
                            .padding(vertical = DiditDimensions.spacingMD),
                        color = ThemeManager.onBackground,
                        style = FlowType.lede,
                    )
                }

                Text(
                    text = stringResource(R.string.didit_questionnaire_file_upload_document),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            showSourceSheet = false
                            documentLauncher.launch(
                                if (isImageType) "image/*" else "*/*",
                            )
                        }
                        .padding(vertical = DiditDimensions.spacingMD),
                    color = ThemeManager.onBackground,
                    style = FlowType.lede,
                )

                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
            }
        }
    }

    // Password dialog for locked PDFs
    if (showPasswordDialog) {
        // Dismissing or cancelling drops the pending file, and only the confirm button adds it;
        // the pending fields are left as they are and are overwritten by the next locked file.
        SdkAlertDialog(
            onDismissRequest = { showPasswordDialog = false; passwordText = "" },
            confirmButton = {
                TextButton(
                    onClick = {
                        val data = pendingFileData
                        if (data != null) {
                            // The password is stored with the file as typed, including an empty
                            // string if nothing was entered, and the file keeps its original bytes
                            // and MIME type.
                            val newFile = QuestionnaireFileInfo(
                                id = java.util.UUID.randomUUID().toString(),
                                fileUri = pendingFileUri ?: Uri.EMPTY,
                                fileName = pendingFileName,
                                mimeType = pendingFileMimeType,
                                data = data,
                                password = passwordText,
                            )
                            // If pendingFileData is null, nothing is added and the dialog still
                            // closes.
                            onFilesChange(files + newFile)
                        }
                        showPasswordDialog = false
                        passwordText = ""
                    },
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showPasswordDialog = false; passwordText = "" },
                ) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Password required")
            },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(stringResource(R.string.didit_questionnaire_file_password_message))
                    Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                    // Single-line field with matching focused and unfocused border colours, so its
                    // outline does not change on focus.
                    OutlinedTextField(
                        value = passwordText,
                        onValueChange = { passwordText = it },
                        textStyle = FlowType.lede.copy(color = ThemeManager.pillText),
                        placeholder = { Text("Password") },
                        singleLine = true,
                        shape = RoundedCornerShape(ThemeManager.radiusButton),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = ThemeManager.surface2,
                            unfocusedContainerColor = ThemeManager.surface2,
                            cursorColor = ThemeManager.pillText,
                            focusedBorderColor = ThemeManager.surface2,
                            unfocusedBorderColor = ThemeManager.surface2,
                        ),
                    )
                }
            },
        )
    }
}

/**
 * Draws one attached file as a bordered row: a 60 dp thumbnail, the name and size filling the
 * middle, and a close button that calls onRemove.
 */
@Composable
private fun FileRow(
    file: QuestionnaireFileInfo,
    onRemove: () -> Unit,
) {
    // The category only picks between a photo preview and an icon, and when it is not an image it
    // also supplies the icon.
    val category = FileTypeCategory.from(file.mimeType, file.fileName)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.3f),
                cornerRadius = DiditDimensions.radiusMedium,
            )
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 makes the name column take all width left between thumbnail and close button,
        // so the button stays at the right edge.
        val spacingWeight = 1f
        // Thumbnail
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ThemeManager.surface2.copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center,
        ) {
            // Image previews load from fileUri rather than from the compressed bytes, so they
            // depend on that URI still being readable.
            if (category == FileTypeCategory.IMAGE) {
                AsyncImage(
                    model = file.fileUri,
                    contentDescription = null,
                    modifier = Modifier
                        .size(60.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Color.Unspecified draws the category icon in its own colours instead of tinting
                // it.
                Icon(
                    painter = painterResource(category.iconResId),
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color.Unspecified,
                )
            }
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // Name and size
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(spacingWeight)) {
            // One line only, so a long name cannot push the row taller.
            Text(
                text = file.fileName,
                color = ThemeManager.primary,
                style = FlowType.small,
                maxLines = 1,
            )
            // Shows the size of the stored bytes, which for an image is the re-encoded JPEG and
            // not the picked file.
            Text(
                text = formatFileSize(file.data.size.toLong()),
                color = ThemeManager.secondary,
                style = FlowType.caption,
            )
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(32.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.didit_ic_close),
                contentDescription = null,
            )
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────

private fun processFile(
    context: Context,
    uri: Uri,
    currentFiles: List<QuestionnaireFileInfo>,
    maxFiles: Int,
    onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
    onPasswordNeeded: (
        isLocked: Boolean,
        uri: Uri,
        fileName: String,
        mimeType: String,
        data: ByteArray,
    ) -> Unit,
) {
    // Any exception while reading, decoding or building the file ends the call without a change,
    // so a failed pick leaves the list as it was.
    try {
        val contentResolver = context.contentResolver
        // Falls back to a generic binary type when the provider reports none; such a file skips
        // both the image and the PDF branch.
        val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
        val fileName = getFileName(context, uri)

        // A provider that returns no stream also ends the call silently.
        val inputStream = contentResolver.openInputStream(uri) ?: return
        // The whole file is read into memory, and the stream is closed by use.
        var data = inputStream.use { it.readBytes() }

        // Compress images
        var isJpeg = false
        if (mimeType.startsWith("image/")) {
            val original = data
            data = compressImage(data)
            // compressImage hands back the very same array when the image cannot be decoded, so
            // reference inequality tells whether the bytes are now JPEG; a successful decode gives
            // a new array even for a file that was already small.
            isJpeg = data !== original
        }

        // Check for locked PDF
        val isPdf = mimeType == "application/pdf"
        // PdfRenderer opening and closing cleanly counts as an unlocked PDF; any exception from
        // opening the descriptor or the renderer is treated as locked.
        if (isPdf) {
            try {
                contentResolver.openFileDescriptor(uri, "r")?.use { pdfData ->
                    val renderer = PdfRenderer(pdfData)
                    // If this succeeds, the PDF is accessible
                    renderer.close()
                }
            } catch (e: Exception) {
                // PDF is locked — prompt for password
                onPasswordNeeded(true, uri, fileName, mimeType, data)
                // Returns before the maxFiles check and before onFilesChange; the file is added
                // only if the password dialog is confirmed.
                return
            }
        }

        // Check max files
        if (currentFiles.size >= maxFiles) return

        // Each entry gets a random UUID, which is what the row's remove action matches on.
        val newFile = QuestionnaireFileInfo(
            id = java.util.UUID.randomUUID().toString(),
            fileUri = uri,
            fileName = fileName,
            mimeType = if (isJpeg) "image/jpeg" else mimeType,
            data = data,
        )
        // Appends to the list passed in; the caller sees a new list and never a changed one.
        onFilesChange(currentFiles + newFile)
    } catch (e: Exception) {
        // Unreadable files are silently skipped
    }
}

/**
 * Shrinks an image so its longer side is at most maxDim, then encodes it as JPEG at falling
 * quality until it fits within targetKB kilobytes or quality reaches its floor.
 */
private fun compressImage(data: ByteArray, targetKB: Int = 300, maxDim: Int = 1920): ByteArray {
    // A bounds-only decode reads the width and height without allocating pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(data, 0, data.size, options)
    // scale is at least 1, so small images are never upsampled; for example, 4000 by 3000 gives
    // max(2.08, 1.56, 1) = 2.08.
    var scale = maxOf(options.outWidth.toFloat() / maxDim, options.outHeight.toFloat() / maxDim, 1f)

    // The decoder rounds inSampleSize down to a power of two, so 2.08 becomes 2 and the 4000 by
    // 3000 image decodes at 2000 by 1500; a scale of 3.5 would also give 2.
    val decodeOptions = BitmapFactory.Options().apply { inSampleSize = scale.toInt().coerceAtLeast(1) }
    // Data that BitmapFactory cannot decode is returned unchanged, which processFile reads as
    // still in the original format.
    val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions) ?: return data

    // Scale down if needed
    val resized = if (bitmap.width > maxDim || bitmap.height > maxDim) {
        // The smaller ratio keeps the aspect ratio: 2000 by 1500 gives min(0.96, 1.28) = 0.96, so
        // the output is 1920 by 1440.
        val ratio = minOf(maxDim.toFloat() / bitmap.width, maxDim.toFloat() / bitmap.height)
        Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt(),
            (bitmap.height * ratio).toInt(),
            true,
        )
    } else bitmap

    // Compress to JPEG
    var quality = 85
    var result: ByteArray
    // Tries quality 85, 75 and so on down to 15, eight encodes at most; after 15 the value drops
    // to 5 and the loop ends even if the result is still larger than targetKB.
    do {
        val stream = java.io.ByteArrayOutputStream()
        resized.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        result = stream.toByteArray()
        quality -= 10
    } while (result.size > targetKB * 1024 && quality > 10)

    // The scaled copy is recycled only when it is a separate bitmap, so the source is not recycled
    // twice.
    if (resized !== bitmap) resized.recycle()
    bitmap.recycle()

    // The result is already encoded, so recycling both bitmaps above does not affect it.
    return result
}

/**
 * Reads the display name that the content provider reports for the URI.
 */
private fun getFileName(context: Context, uri: Uri): String {
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // The name is used only when the provider has the DISPLAY_NAME column and at least one
        // row.
        if (cursor.moveToFirst() && nameIndex >= 0) {
            return cursor.getString(nameIndex) ?: "file"
        }
    }
    // Reached when the query returns no cursor, no rows or no name column; a null name in the row
    // also gives this same fallback.
    return "file"
}

/**
 * Builds a URI the camera app can write to, for a file in the app cache directory.
 */
private fun createTempImageUri(context: Context): Uri {
    // The millisecond timestamp gives each capture its own file name.
    val file = java.io.File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    // FileProvider needs a provider declared with this package-based authority and a path that
    // covers the cache directory; otherwise getUriForFile throws and the launch never happens.
    return androidx.core.content.FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
}

/**
 * Sizes use 1024-based units: bytes below 1024, whole kilobytes below 1 MiB, and megabytes with
 * one decimal above that.
 */
private fun formatFileSize(bytes: Long): String {
    return when {
        bytes < 1024 -> "$bytes B"
        // Integer division truncates, so 1536 bytes shows as 1 KB, while 1572864 bytes reaches the
        // last branch as 1.5 MB, with a decimal separator that depends on the device locale.
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
