package me.didit.sdk.features.bank.link

import me.didit.sdk.core.localization.SupportedLanguage

// Decides which language the bank-link flow uses: the host's explicit choice, else the language
// reported for the link, else the device locale.
class BankLinkLanguage(
  private val host: SupportedLanguage?,
  private val device: () -> SupportedLanguage = { SupportedLanguage.fromDeviceLocale() },
) {
  // Set once the link's language has been reported, even when that report was null or blank.
  @Volatile var isLinkKnown: Boolean = false
    private set
  @Volatile private var linkCode: String? = null
  @Volatile private var link: SupportedLanguage? = null

  fun onLink(code: String?) {
    // A blank report counts as no code but still marks the link known.
    linkCode = code?.takeIf { it.isNotBlank() }
    // An unrecognised code keeps linkCode but leaves link null, so flow falls back to the device.
    link = linkCode?.let { SupportedLanguage.fromCode(it) }
    // Written last, so a reader that sees isLinkKnown also sees linkCode and link.
    isLinkKnown = true
  }

  // The language the flow is shown in.
  val flow: SupportedLanguage
    get() = host ?: link ?: device()

  // The language code sent with requests: the host's choice, else the flow language once the
  // link's language is known, else null.
  val requestCode: String?
    get() = host?.let { LinkBankApi.wireLanguage(it) }
      ?: if (isLinkKnown) LinkBankApi.wireLanguage(flow) else null

  // Whether the language the link reported (normalized, defaulting to "en") differs from the
  // flow language; never needed when the host chose a language.
  val needsSummaryRead: Boolean
    get() {
      if (host != null) return false
      // An unrecognised raw code is compared as-is; no report counts as English.
      val code = linkCode?.let { raw ->
        SupportedLanguage.fromCode(raw)?.let { LinkBankApi.wireLanguage(it) } ?: raw
      } ?: "en"
      return code != LinkBankApi.wireLanguage(flow)
    }
}
