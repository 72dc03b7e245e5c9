/*
 * Shows a bank statement upload step in which the user picks a file with the system document
 * picker. The file is read into memory on the IO dispatcher, with type and size checks, and then
 * held in local state until the continue button passes it to actions.uploadStatement. The picker
 * callback and the reader share three state values: the held statement, a reading flag and a read
 * error. Together these set the button's loading and enabled state and decide whether the dashed
 * picker or the upload card is shown. Validation failures arrive as IllegalArgumentException with
 * a localized message, which is shown as it is.
 */
package me.didit.sdk.features.bank.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.features.bank.BankStatement
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun ColumnScope.StatementScreen(state: BankState, actions: BankActions) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var statement by remember { mutableStateOf<BankStatement?>(null) }
    var reading by remember { mutableStateOf(false) }
    var readError by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || state.isSubmitting || reading) return@rememberLauncherForActivityResult
        reading = true
        // Clears the previous statement and error before reading, so a failed re-pick leaves no
        // stale file behind that could still be submitted.
        statement = null
        readError = null
        scope.launch {
            try {
                statement = readBankStatement(context, uri)
            } catch (error: CancellationException) {
                throw error
            } catch (error: IllegalArgumentException) {
                readError = error.message
            } catch (error: Exception) {
                readError = context.getString(R.string.didit_upload_error_bad_request)
            } finally {
                reading = false
            }
        }
    }

    BankColumnScreen(
        title = stringResource(R.string.didit_bank_statement_title),
        subtitle = stringResource(R.string.didit_bank_statement_description),
        null,
        buttons = listOf(
            BankButton(
                stringResource(R.string.didit_common_continue),
                true,
                loading = reading || state.isSubmitting,
                enabled = statement != null && !state.submissionUncertain && state.availableFallbacks.contains("statement"),
            ) { statement?.let { actions.uploadStatement(it) } }
        )
    ) {
        val uploadFormatsText = stringResource(R.string.didit_bank_statement_formats, 50, 6)
        // With no statement held, shows the dashed picker. Once a file is read, it shows the
        // upload card, which allows re-picking or removal.
        if (statement == null) {
            StatementPicker(uploadFormatsText, !reading && !state.isSubmitting) {
                picker.launch(BankStatement.MIME_TYPES)
            }
        } else {
            DocumentUploadCard(
                titleText = stringResource(R.string.didit_poa_doc_bank_statement),
                subtitleText = stringResource(R.string.didit_document_choose_from_device),
                allowedTypesText = uploadFormatsText,
                bitmap = null,
                category = statement?.let { FileTypeCategory.PDF },
                isDimmed = reading || state.isSubmitting,
                onTap = { if (!reading && !state.isSubmitting) picker.launch(BankStatement.MIME_TYPES) },
                onRemove = { if (!state.isSubmitting) statement = null },
                modifier = Modifier.padding(top = 25.dp)
            )
        }
        BankSectionLabel(stringResource(R.string.didit_bank_before_upload), 20.dp)
        BankRow(stringResource(R.string.didit_bank_download_pdf), {})
        BankRow(stringResource(R.string.didit_bank_include_pages), {})
        // Shows the local read error beneath the hints. FallbackError separately shows errors held
        // in the shared state.
        readError?.let { BankTextNote(it) }
        FallbackError(state)
    }
}

@Composable
private fun StatementPicker(text: String, enabled: Boolean, onClick: () -> Unit) {
    val radius = ThemeManager.radiusButton
    Row(
        Modifier
            .padding(top = 25.dp)
            .fillMaxWidth()
            .dashedBorder(ThemeManager.pillText.copy(alpha = .3f), radius, dashLength = 2.dp, gapLength = 2.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(start = 9.dp, top = 9.5.dp, end = 12.dp, bottom = 9.5.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(62.dp)
                .background(ThemeManager.surface2, RoundedCornerShape(radius * 0.708f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(painterResource(R.drawable.didit_ic_document_upload), null, Modifier.size(36.dp), ThemeManager.pillText)
        }
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text(
                stringResource(R.string.didit_poa_doc_bank_statement),
                style = boardText(14.875.sp, 21.25.sp, (-0.42).sp, FontWeight.Medium),
                color = ThemeManager.primary
            )
            Text(
                stringResource(R.string.didit_document_choose_from_device),
                style = boardText(12.75.sp, 17.85.sp, (-0.3).sp),
                color = ThemeManager.pillText.copy(alpha = .75f)
            )
        }
    }
    // Shows the allowed-formats text centred below the row, outside its clickable area.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        style = boardText(14.875.sp, 21.25.sp, (-0.37).sp),
        color = ThemeManager.surface1,
        textAlign = TextAlign.Center
    )
}

/**
 * Reads the whole file into memory and returns it with its resolved MIME type. It throws
 * IllegalArgumentException for a wrong type, an oversized file or an empty file.
 */
internal suspend fun readBankStatement(context: Context, uri: Uri): BankStatement =
    withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val mimeType = resolver.getType(uri)
        // Trusts the content resolver's reported type rather than the file name. A provider that
        // reports no type is rejected.
        require(mimeType != null && mimeType in BankStatement.MIME_TYPES) {
            context.getString(R.string.didit_upload_error_invalid_file_type)
        }
        // The byte cap depends on the MIME type, so each allowed format can have its own limit.
        val limit = BankStatement.limitBytes(mimeType)
        val bytes = ByteArrayOutputStream().use { output ->
            requireNotNull(resolver.openInputStream(uri)).use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // Ends only at end of stream or when the size check throws.
                while (true) {
                    // Ask for one byte beyond the limit so an oversized file is detected early.
                    val allowedReadSize = limit - output.size()
                    // Worked example: with a limit of 10 and 8 bytes stored, allowedReadSize is 2,
                    // so up to 3 bytes are requested. If 3 arrive, 8 + 3 > 10 fails before
                    // anything is written. Once exactly the limit is stored, 1 byte is still
                    // requested, which catches a larger file.
                    val read = input.read(buffer, 0, minOf(DEFAULT_BUFFER_SIZE, allowedReadSize + 1))
                    if (read == -1) break
                    require(output.size() + read <= limit) {
                        // The limit is shown in whole megabytes using integer division, so any
                        // part of a megabyte is dropped.
                        context.getString(R.string.didit_upload_error_file_too_large_with_size, limit / (1024 * 1024))
                    }
                    output.write(buffer, 0, read)
                }
            }
            output.toByteArray()
        }
        // An empty stream passes the size check, so it is rejected here with the generic error.
        require(bytes.isNotEmpty()) { context.getString(R.string.didit_upload_error_bad_request) }
        BankStatement(bytes, mimeType)
    }
