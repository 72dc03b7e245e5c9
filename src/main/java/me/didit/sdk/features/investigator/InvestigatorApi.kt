/*
 * Talks to the public investigator endpoints with one shared OkHttp client and Gson instance. load
 * sends a GET, while reply and contest build multipart forms and POST them; all three go through
 * call. call builds the URL from the host, the link kind's path, the link id and an optional
 * action, and sends the token in the header that the kind names. It runs the blocking request on
 * the IO dispatcher and maps transport errors, status codes and unusable bodies to an
 * InvestigatorFailure thrown inside InvestigatorApiException. A successful body is parsed into a
 * request or a decision according to the link kind.
 */
package me.didit.sdk.features.investigator

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.core.network.SdkUserAgent
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The public investigator endpoints, authenticated by the link's token
 * header.
 */
object InvestigatorApi {

    /**
     * Redirects are not followed, so any 3xx lands outside 200..299 in call and becomes FAILED;
     * writes may take up to 60 seconds, twice the connect and read limits.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val gson = Gson()

    /**
     * Loads the payload for [link]. Throws [InvestigatorApiException]
     * on failure.
     *
     * @param baseUrl The API host.
     * @param link The investigator link.
     */
    suspend fun load(baseUrl: String, link: InvestigatorLink): InvestigatorPayload =
        call(baseUrl, link, body = null)

    /**
     * Posts a reply with optional text and photos.
     * @throws InvestigatorApiException On a failed or rejected request.
     */
    suspend fun reply(
        baseUrl: String,
        link: InvestigatorLink,
        text: String,
        photos: List<InvestigatorPhoto>,
    ): InvestigatorPayload {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // An empty text is left out, so a reply may carry photos only; each photo becomes its own
        // "files" part with its name and media type.
        if (text.isNotEmpty()) builder.addFormDataPart("text", text)
        for (photo in photos) {
            builder.addFormDataPart(
                "files",
                photo.name,
                photo.bytes.toRequestBody(photo.mimeType.toMediaType()),
            )
        }
        return call(baseUrl, link, builder.build())
    }

    /**
     * Contests the decision with a note and an optional photo.
     * @throws InvestigatorApiException On a failed or rejected request.
     */
    suspend fun contest(
        baseUrl: String,
        link: InvestigatorLink,
        text: String,
        photo: InvestigatorPhoto?,
    ): InvestigatorPayload {
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("text", text)
        if (photo != null) {
            builder.addFormDataPart(
                "file",
                photo.name,
                photo.bytes.toRequestBody(photo.mimeType.toMediaType()),
            )
        }
        return call(baseUrl, link, builder.build(), action = "contest/")
    }

    internal fun url(baseUrl: String, link: InvestigatorLink, action: String = ""): String {
        // trimEnd strips every trailing slash: a baseUrl of "H//" with id 7 and action "contest/"
        // gives "H/v3/investigator/public/<path>/7/contest/", and without an action the path still
        // ends in a slash.
        val host = baseUrl.trimEnd('/')
        return "$host/v3/investigator/public/${link.kind.path}/${link.id}/$action"
    }

    private suspend fun call(
        baseUrl: String,
        link: InvestigatorLink,
        body: RequestBody?,
        action: String = "",
    ): InvestigatorPayload = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url(baseUrl, link, action))
            .header(link.kind.tokenHeader, link.token)
            .header("User-Agent", SdkUserAgent.value)
            .let { if (body != null) it.post(body) else it.get() }
            .build()

        val (code, raw) = try {
            // use closes the response after the body is read; a missing body becomes an empty
            // string.
            client.newCall(request).execute().use { response ->
                response.code to (response.body?.string() ?: "")
            }
        } catch (_: Exception) {
            // Any exception from the transport, such as a timeout or connection error, becomes
            // FAILED.
            throw InvestigatorApiException(InvestigatorFailure.FAILED)
        }

        when {
            // Only 404 and 400 get their own failures; every other non-2xx code, redirects
            // included, becomes FAILED.
            code == 404 -> throw InvestigatorApiException(InvestigatorFailure.UNAVAILABLE)
            code == 400 -> throw InvestigatorApiException(rejection(raw))
            code !in 200..299 -> throw InvestigatorApiException(InvestigatorFailure.FAILED)
        }

        val responseClass = when (link.kind) {
            InvestigatorLinkKind.REQUEST -> InvestigatorRequest::class.java
            InvestigatorLinkKind.DECISION -> InvestigatorDecision::class.java
        }
        runCatching {
            // A 2xx body that is not a JSON object, lacks the kind's idField or fails to map
            // becomes FAILED.
            val json = JsonParser.parseString(raw).asJsonObject
            if (json.has(link.kind.idField)) gson.fromJson(json, responseClass) else null
        }.getOrNull() ?: throw InvestigatorApiException(InvestigatorFailure.FAILED)
    }

    /** Maps the fields named in a 400 body to a failure. */
    private fun rejection(raw: String): InvestigatorFailure {
        // A body that is not a JSON object gives an empty set and so REJECTED; for {"file":…,
        // "text":…} the photo check comes first and yields INVALID_PHOTO.
        val fields = runCatching {
            JsonParser.parseString(raw).asJsonObject.keySet()
        }.getOrDefault(emptySet())
        return when {
            "files" in fields || "file" in fields -> InvestigatorFailure.INVALID_PHOTO
            "text" in fields -> InvestigatorFailure.INVALID_TEXT
            else -> InvestigatorFailure.REJECTED
        }
    }
}
