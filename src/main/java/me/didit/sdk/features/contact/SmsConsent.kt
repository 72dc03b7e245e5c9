package me.didit.sdk.features.contact

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/** Site root for the legal links. */
private const val DIDIT_SITE = "https://legal-site.example"

// SMS section anchors on the terms page, keyed by the site locale segment.
// Unmapped locales use the English anchor.
private val SMS_SECTION_BY_SITE_LOCALE = mapOf(
    "ar" to "sms", "ca" to "missatges-de-text-sms", "de" to "textnachrichten-sms",
    "es" to "mensajes-de-texto-sms", "fr" to "messages-texte-sms", "hi" to "sms",
    "id" to "pesan-teks-sms", "ja" to "sms", "ko" to "sms",
    "pt-BR" to "mensagens-de-texto-sms", "ru" to "sms", "zh" to "sms",
)

private const val ENGLISH_SMS_SECTION = "text-messages-sms"

// The legal-page paths this consent links to.
private const val TERMS_PATH = "/terms/identity-verification"
private const val PRIVACY_PATH = "/terms/verification-privacy-notice"

/** Test tag identifying the SMS consent caption. */
const val SMS_CONSENT_TAG = "sms_consent_caption"

/** Whether the phone needs the SMS-consent caption: only for +1 numbers. */
fun needsSmsConsentCaption(callingCode: String): Boolean =
    callingCode.filter(Char::isDigit).startsWith("1")

/** The supported site locale for the legal links in [language], or `null` (English). */
private fun diditSiteLocale(language: String): String? {
    // Region parts may arrive with an underscore, so "pt_BR" and "pt-BR" are treated the same.
    val bcp47 = language.replace("_", "-")
    val base = when {
        // Every Portuguese variant, "pt-PT" included, uses the "pt-BR" site because it is the only
        // Portuguese key.
        bcp47.equals("pt", ignoreCase = true) || bcp47.startsWith("pt-", ignoreCase = true) -> "pt-BR"
        // Any Chinese variant, e.g. "zh-TW", collapses to the single "zh" key.
        bcp47.startsWith("zh", ignoreCase = true) -> "zh"
        // The legacy Indonesian code "in" uses the "id" key.
        else -> bcp47.substringBefore("-").lowercase(Locale.ROOT).let { if (it == "in") "id" else it }
    }
    // Unmapped languages such as "it" give null, which means the English site with no locale
    // segment.
    return base.takeIf { it in SMS_SECTION_BY_SITE_LOCALE }
}

private fun siteUrl(path: String, siteLocale: String?): String {
    // With no locale the path follows the root directly. For "de": DIDIT_SITE + "/de" +
    // TERMS_PATH.
    val root = if (siteLocale == null) DIDIT_SITE else "$DIDIT_SITE/$siteLocale"
    return root + path
}

/** The Text Messages (SMS) section of the terms page for the SDK [language]. */
fun smsTermsUrl(language: String): String {
    val siteLocale = diditSiteLocale(language)
    // The lookup always hits when siteLocale is non-null, because diditSiteLocale returns only map
    // keys.
    val section = siteLocale?.let { SMS_SECTION_BY_SITE_LOCALE[it] } ?: ENGLISH_SMS_SECTION
    // For "de": DIDIT_SITE + "/de/terms/identity-verification#textnachrichten-sms".
    return siteUrl(TERMS_PATH, siteLocale) + "#" + section
}

/** The local-language verification privacy notice for the SDK [language]. */
fun smsPrivacyUrl(language: String): String = siteUrl(PRIVACY_PATH, diditSiteLocale(language))

// Matches a <tag>…</tag> marker: group 1 is the tag, group 2 the marked phrase.
private val SMS_LINK_MARKER = Regex("<(\\w+)>(.*?)</\\1>")

/**
 * Plain text outside the `<tag>…</tag>` markers, each marked phrase as a clickable link
 * carrying the URL mapped to its tag in [links]. A tag without a URL stays plain text.
 */
internal fun smsConsentAnnotated(
    text: String,
    links: Map<String, String>,
    linkStyle: SpanStyle,
    open: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    var cursor = 0
    // Mismatched or unclosed tags never match and stay as literal text. Inside an outer marker,
    // inner markers are appended raw.
    for (match in SMS_LINK_MARKER.findAll(text)) {
        append(text.substring(cursor, match.range.first))
        val url = links[match.groupValues[1]]
        // An unknown tag drops its markers but keeps the phrase as plain text.
        if (url != null) {
            withLink(
                LinkAnnotation.Clickable(
                    url,
                    styles = TextLinkStyles(linkStyle),
                    linkInteractionListener = LinkInteractionListener { open(url) },
                ),
            ) {
                append(match.groupValues[2])
            }
        } else {
            append(match.groupValues[2])
        }
        // range.last is inclusive, so scanning resumes just past the closing tag.
        cursor = match.range.last + 1
    }
    // Text after the last marker is kept. With no markers, the whole string is appended unchanged.
    append(text.substring(cursor))
}

@Composable
fun SmsConsentCaption() {
    val uriHandler = LocalUriHandler.current
    // Only the primary locale's language code is used, so region-specific sites depend on the pt
    // and zh rules above.
    val language = LocalConfiguration.current.locales[0].language
    val links = mapOf("terms" to smsTermsUrl(language), "privacy" to smsPrivacyUrl(language))
    Spacer(Modifier.height(10.dp))
    val text = smsConsentAnnotated(
        text = stringResource(R.string.didit_contact_sms_consent),
        links = links,
        linkStyle = SpanStyle(textDecoration = TextDecoration.Underline),
        open = remember(uriHandler) { { url: String -> uriHandler.openUri(url) } },
    )
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().testTag(SMS_CONSENT_TAG),
        color = ThemeManager.secondary,
        style = DiditTypography.caption.copy(textAlign = TextAlign.Center),
    )
}
