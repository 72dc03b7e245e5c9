package me.didit.sdk.models.kyb

/**
 * Listed-company declaration helpers used by the KYB flow.
 */

typealias KybListedCompanyType = String

const val LISTED_COMPANY: KybListedCompanyType = "listed_company"
const val SUBSIDIARY_OF_LISTED_COMPANY: KybListedCompanyType = "subsidiary_of_listed_company"

/** Bare ISO 6166 shape: 12 chars = country + NSIN + check digit. */
private val isinShape = Regex("^[A-Z]{2}[A-Z0-9]{9}[0-9]$")

/**
 * Normalize a raw ISIN input: strip all whitespace and uppercase. Does not verify
 * the check digit — use [isValidIsin] for that.
 */
fun normalizeIsin(raw: String): String =
    raw.filter { !it.isWhitespace() }.uppercase()

/**
 * Validate an ISIN end-to-end (shape + ISO 6166 Modulo-10 check digit).
 */
fun isValidIsin(raw: String): Boolean {
    // Normalizing first lets lowercase or space-separated input pass the shape check.
    val code = normalizeIsin(raw)
    // Only A-Z and 0-9 get past here, so Character.digit below never returns -1.
    if (!isinShape.matches(code)) return false
    // Expand letters to two digits (A=10..Z=35), preserving the rest.
    val digits = code.flatMap { ch ->
        Character.digit(ch, 36).toString().map { it - '0' }
    }
    // Walk right-to-left, doubling every second digit (odd 0-indexed positions from the end).
    val weighted = digits.reversed().mapIndexed { i, v ->
        if (i % 2 == 1) v * 2 else v
    }.map { if (it > 9) it - 9 else it }
    // Doubled values above 9 were reduced by 9, so a doubled 7 counts as 14 - 9 = 5; the code is
    // valid only when the total is a multiple of 10.
    return weighted.sum() % 10 == 0
}

/** True when the raw ISIN is blank (optional) or a valid ISIN. */
fun isIsinAcceptable(raw: String): Boolean = raw.isBlank() || isValidIsin(raw)

val COMPANY_MANAGER_ROLES: Set<String> = setOf(
    "director",
    "non_executive_director",
    "chairman",
    "representative",
    "authorized_signatory",
    "company_officer",
)

/**
 * True when the party is a natural person holding at least one company manager role.
 */
fun KybKeyPersonInput.managesCompany(): Boolean =
    entityType == "person" && effectiveRoles.any { it in COMPANY_MANAGER_ROLES }

/**
 * Owner-requirement gate. A complete listed-company declaration (ticked, typed,
 * acceptable ISIN and a company manager present) satisfies the requirement in place
 * of an owner; a ticked but incomplete declaration always fails.
 */
fun isOwnerRequirementMet(
    ownerRoleEnabled: Boolean,
    hasOwner: Boolean,
    ticked: Boolean,
    type: KybListedCompanyType?,
    isin: String,
    hasManager: Boolean,
): Boolean {
    // A blank ISIN is acceptable, so a declaration without an ISIN still counts as complete.
    val declared = ticked && type != null && isIsinAcceptable(isin) && hasManager
    if (ownerRoleEnabled && !hasOwner && !declared) return false
    // A ticked but incomplete declaration fails even when an owner exists or the owner role is
    // off.
    if (ticked && !declared) return false
    return true
}

/**
 * Build the wire `listed_company` payload. Returns `null` unless the declaration is
 * allowed, declared and typed. Trims blanks, normalizes the ISIN, and only sends
 * `parent_company` for the subsidiary type.
 */
fun buildListedCompanyDeclaration(
    allowed: Boolean,
    declared: Boolean,
    type: KybListedCompanyType?,
    stockExchange: String,
    isin: String,
    parentCompany: String,
): KybListedCompanyDeclaration? {
    if (!allowed || !declared || type == null) return null
    // Blank fields become null instead of empty strings.
    val trimmedExchange = stockExchange.trim().ifEmpty { null }
    // The ISIN is normalized here but not validated.
    val normalizedIsin = normalizeIsin(isin).ifEmpty { null }
    val trimmedParent = parentCompany.trim().ifEmpty { null }
    return KybListedCompanyDeclaration(
        type = type,
        stockExchange = trimmedExchange,
        isin = normalizedIsin,
        parentCompany = if (type == SUBSIDIARY_OF_LISTED_COMPANY) trimmedParent else null,
    )
}
