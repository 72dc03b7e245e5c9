package me.didit.sdk.features.sandbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import java.io.ByteArrayOutputStream
import me.didit.sdk.R
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.DocumentsAllowed

/**
 * A sample identity document a sandbox session can upload in place of a photo: its [slug] (sent
 * with the upload), the alpha-3 [country], the type and the pictures of its sides.
 */
internal data class SandboxSampleDocument(
    val slug: String,
    val country: String,
    val documentType: DocumentType,
    @param:DrawableRes val frontRes: Int,
    @param:DrawableRes val backRes: Int? = null,
)

/** The bundled sample documents. */
internal object SandboxSampleDocuments {
    private val samples = listOf(
        SandboxSampleDocument(
            "esp_id_card", "ESP", DocumentType.ID_CARD,
            R.drawable.didit_sandbox_sample_esp_id_card_front, R.drawable.didit_sandbox_sample_esp_id_card_back,
        ),
        SandboxSampleDocument("esp_passport", "ESP", DocumentType.PASSPORT, R.drawable.didit_sandbox_sample_esp_passport),
        SandboxSampleDocument(
            "usa_drivers_license", "USA", DocumentType.DRIVERS_LICENSE,
            R.drawable.didit_sandbox_sample_usa_drivers_license_front,
            R.drawable.didit_sandbox_sample_usa_drivers_license_back,
        ),
    )

    /**
     * Samples the session accepts (by [documentsAllowed], else by [expectedTypes]), narrowed to the
     * chosen [country] and [type]; on the back side only samples that have one. At most three.
     */
    fun availableSamples(
        documentsAllowed: DocumentsAllowed?,
        expectedTypes: List<DocumentType>?,
        country: String?,
        type: DocumentType?,
        isBackSide: Boolean,
    ): List<SandboxSampleDocument> = samples.filter { sample ->
        val accepted = documentsAllowed?.enabledDocuments(sample.country, expectedTypes)
            ?: expectedTypes?.takeIf { it.isNotEmpty() }
            ?: DocumentType.entries
        sample.documentType in accepted &&
            (country == null || sample.country == country) &&
            (type == null || sample.documentType == type) &&
            (!isBackSide || sample.backRes != null)
    }.take(3)
}

/** Reads bundled sample pictures as upload-ready JPEG bytes. */
internal object SandboxSampleLoader {
    /** The picture [res] as a JPEG, or null when it can't be decoded. */
    fun loadJpegBytes(context: Context, @DrawableRes res: Int): ByteArray? {
        val bitmap = BitmapFactory.decodeResource(context.resources, res) ?: return null
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            out.toByteArray()
        }
    }

    private const val JPEG_QUALITY = 90
}
