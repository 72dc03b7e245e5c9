package me.didit.sdk.features.signature

/** One form field placed on a page of the document being signed. */
data class SignatureFormField(
  val id: String, val type: SignatureFieldType, val page: Int, val box: SignatureFieldBox,
  val required: Boolean, val label: String, val placeholder: String? = null,
  val order: Int = 0, val rules: SignatureFieldRules = SignatureFieldRules(),
  val readOnly: Boolean = false,
  /** TEXT / DATE: the value being typed. */
  val text: String? = null,
  /** CHECKBOX: ticked. */
  val checked: Boolean = false,
  /** Other field types: the mark placed? */
  val filled: Boolean = false,
  val source: String? = null,
  /** DATE display format. */
  val dateFormat: String = DEFAULT_DATE_FORMAT,
  val image: String? = null,
) {
  /**
   * Read-only and optional fields always count as complete; otherwise each type has its own test.
   */
  val complete: Boolean
    get() = when {
      // Checked first, so a required read-only field never blocks completion.
      readOnly || !required -> true
      type == SignatureFieldType.CHECKBOX -> checked
      // Text made only of whitespace counts as empty.
      type == SignatureFieldType.TEXT || type == SignatureFieldType.DATE -> !text.isNullOrBlank()
      else -> filled
    }

  companion object {
    const val DEFAULT_DATE_FORMAT = "YYYY-MM-DD"
  }
}
