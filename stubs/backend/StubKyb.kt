// The stub backend's KYB endpoints (see StubBackend.kt). The company registry is an outside
// service: here it is the session's "kyb_registry" setting (a list of companies with country_code,
// e.g. "GB" or "US-CA" for a US state, company_name, registration_number and optional company_type,
// incorporation_date, registered_address, officers, beneficial_owners), searched by name and number per country. The
// chosen company, the uploaded documents (by group) and the key people are held per session; the
// company AML screening is an outside service too and passes when the session is next read. A key
// person whose role requires KYC (kyb_role_settings) gets a link to verify in a session of their
// own, which a test plays through kybPartyVerified; until then the session awaits them. It cannot
// read documents.
package me.didit.stub

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.isRoleOffered
import me.didit.sdk.models.kyb.partyRequiresEmail

private class KybState {
    var results: List<Map<String, Any?>> = emptyList()
    var company: JsonObject? = null
    val documents = mutableMapOf<String, MutableList<ByteArray>>()
    var keyPeople: List<JsonObject> = emptyList()
    var pending: List<MutableMap<String, Any?>> = emptyList()
}

private val kybStates = mutableMapOf<String, KybState>()

private val Session.state: KybState get() = kybStates.getOrPut(id) { KybState() }

@Suppress("UNCHECKED_CAST")
private fun Session.registry(): List<Map<String, Any?>> =
    (settings["kyb_registry"] as? List<Map<String, Any?>>).orEmpty().mapIndexed { i, c -> c + ("kyb_response_id" to "kyb-$i") }

@Suppress("UNCHECKED_CAST")
private fun Session.requiredGroups(): List<String> = (settings["kyb_required_document_groups"] as? List<String>).orEmpty()

private fun String?.key() = orEmpty().filter { it.isLetterOrDigit() }.uppercase()

internal fun StubBackend.kybRoute(ex: HttpExchange, path: String, post: Boolean): ((Session) -> Unit)? = when {
    !post && path == "/v1/kyb/company-types/" -> { s ->
        val country = ex.query("country_code").orEmpty().uppercase()
        val types = s.registry().filter { (it["country_code"] as String).uppercase() == country }
            .mapNotNull { it["company_type"] as? String }.distinct()
        ex.reply(200, mapOf("options" to types.map { mapOf("code" to it, "label" to it) }))
    }
    post && path == "/v1/kyb/search/" -> { s -> kybSearch(ex, s) }
    !post && path == "/v1/kyb/search/status/" -> { s -> ex.reply(200, searchAnswer(s.state.results)) }
    post && path == "/v1/kyb/select/" -> { s ->
        val id = json(ex.requestBody.readBytes()).get("kyb_response_id")?.asString
        val company = s.state.results.firstOrNull { it["kyb_response_id"] == id }
        if (company == null) {
            ex.reply(404, detail("No search result $id."))
        } else {
            s.state.company = gson.toJsonTree(company).asJsonObject
            // The record names a US state's registry as "US-DE"; the company is in the US, region DE.
            val (country, region) = (company["country_code"] as String).split("-", limit = 2).let { it[0] to it.getOrNull(1) }
            ex.reply(200, company + mapOf("country_code" to country, "region" to (region ?: company["region"])))
        }
    }
    post && path == "/v1/kyb/submit/" -> { s -> kybSubmit(ex, s) }
    post && path == "/v1/kyb/documents/" -> { s -> kybDocuments(ex, s) }
    post && path == "/v1/kyb/key-people/" -> { s -> kybKeyPeople(ex, s) }
    else -> null
}

private fun searchAnswer(results: List<Map<String, Any?>>) = mapOf(
    "selectable_companies" to results.map {
        mapOf("kyb_response_id" to it["kyb_response_id"], "name" to it["company_name"],
            "registration_number" to it["registration_number"], "registered_address" to it["registered_address"],
            "type" to it["company_type"], "status" to "active")
    },
    "search_resolved" to true,
)

/** Name matches by containment, number by its letters and digits; both must match where both are given. */
private fun StubBackend.kybSearch(ex: HttpExchange, s: Session) {
    val body = json(ex.requestBody.readBytes())
    val country = body.get("country_code")?.asString.orEmpty().trim().uppercase()
    val name = body.get("company_name")?.takeUnless { it.isJsonNull }?.asString.orEmpty().trim().lowercase()
    val number = body.get("registration_number")?.takeUnless { it.isJsonNull }?.asString.key()
    if (country.isEmpty() || name.isEmpty() && number.isEmpty()) {
        return ex.reply(400, detail("Give a country and a company name or registration number."))
    }
    s.state.results = s.registry().filter {
        (it["country_code"] as String).uppercase() == country &&
            (name.isEmpty() || name in (it["company_name"] as String).lowercase()) &&
            (number.isEmpty() || number == (it["registration_number"] as? String).key())
    }
    // An asynchronous registry answers later, through the status call.
    if (s.settings["kyb_search_async"] == true) {
        ex.reply(200, mapOf("selectable_companies" to emptyList<Any>(), "search_resolved" to false))
    } else {
        ex.reply(200, searchAnswer(s.state.results))
    }
}

private fun StubBackend.moveOn(s: Session, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> {
    advance(s)
    return nextStep(s) + extra
}

/** The key people still to verify, as the session's step shows them; none once all have. */
internal fun kybPending(s: Session): Map<String, Any?> =
    s.state.pending.takeIf { p -> p.any { it["status"] == "pending" } }?.let { mapOf("key_people_pending" to it) }.orEmpty()

/** Key person [name] of session [token] has verified in their own session. */
fun StubBackend.kybPartyVerified(token: String, name: String) = synchronized(this) {
    val s = session(token)!!
    s.state.pending.first { it["name"] == name }["status"] = "approved"
    updateStatus(s)
}

private fun StubBackend.kybSubmit(ex: HttpExchange, s: Session) {
    val data = json(ex.requestBody.readBytes()).getAsJsonObject("company_data") ?: JsonObject()
    val missing = listOf("company_name", "country_code").filter { data.get(it)?.takeUnless { v -> v.isJsonNull }?.asString.isNullOrBlank() }
    when {
        s.currentStep != "KYB_REGISTRY" -> ex.reply(400, detail("The company is not due at step ${s.currentStep}."))
        missing.isNotEmpty() -> ex.reply(400, missing.associateWith { listOf("This field is required.") })
        else -> {
            s.state.company = data
            ex.reply(200, moveOn(s, mapOf(
                "kyb_company" to data,
                "kyb_required_document_groups" to s.requiredGroups(),
                "kyb_document_groups" to groups(s),
            )))
        }
    }
}

private fun groups(s: Session) = s.requiredGroups().associateWith { g ->
    val n = s.state.documents[g]?.size ?: 0
    mapOf("total" to n, "approved" to n, "pending" to 0, "other" to 0)
}

/** A document goes to a required group as a PDF or image of at most 10 MB; all groups in moves the step on. */
private fun StubBackend.kybDocuments(ex: HttpExchange, s: Session) {
    if (s.currentStep != "KYB_DOCUMENTS") return ex.reply(400, detail("No documents are due at step ${s.currentStep}."))
    val (fields, files) = multipart(ex)
    val group = fields["document_group"].orEmpty()
    val file = files["documents"] ?: return ex.reply(400, detail("No document was sent."))
    val type = fileTypes["documents"].orEmpty()
    when {
        group !in s.requiredGroups() -> return ex.reply(400, detail("The group $group is not required."))
        !(type == "application/pdf" || type.startsWith("image/")) || file.size > StubBackend.MAX_FILE_BYTES ->
            return ex.reply(400, detail("This file can't be used."))
    }
    s.state.documents.getOrPut(group) { mutableListOf() } += file
    val extra = mapOf("document_groups" to groups(s), "required_document_groups" to s.requiredGroups())
    if (s.requiredGroups().all { s.state.documents[it].orEmpty().isNotEmpty() }) {
        ex.reply(200, moveOn(s, extra))
    } else {
        ex.reply(200, extra + mapOf("next_step" to s.currentStep, "valid" to true))
    }
}

/**
 * Key people: each needs a name and a role the SDK offers (only `ubo` and `shareholder` can be
 * switched off, by the session's "kyb_role_settings"), an ownership within 0-100 (required where
 * "kyb_key_people_ownership_required"), and the ownership shares may not add up to more than 100.
 */
private fun StubBackend.kybKeyPeople(ex: HttpExchange, s: Session) {
    if (s.currentStep != "KYB_KEY_PEOPLE") return ex.reply(400, detail("No key people are due at step ${s.currentStep}."))
    val parties = json(ex.requestBody.readBytes()).getAsJsonArray("parties")?.map { it.asJsonObject }.orEmpty()
    val roleSettings = gson.toJsonTree(s.settings["kyb_role_settings"]).takeIf { it.isJsonArray }
        ?.let { gson.fromJson(it, Array<KybRoleSettingRaw>::class.java).toList() }
    fun str(p: JsonObject, k: String) = p.get(k)?.takeUnless { it.isJsonNull }?.asString
    val problem = parties.withIndex().firstNotNullOfOrNull { (i, p) ->
        val roles = p.getAsJsonArray("roles")?.map { it.asString }.orEmpty() + listOfNotNull(str(p, "role"))
        val ownership = p.get("ownership_percent")?.takeUnless { it.isJsonNull }?.asDouble
        when {
            str(p, "full_name").isNullOrBlank() && str(p, "company_name").isNullOrBlank() -> "Party ${i + 1}: a name is required."
            roles.isEmpty() || roles.any { !isRoleOffered(it, roleSettings) } -> "Party ${i + 1}: choose an enabled role."
            ownership == null && s.settings["kyb_key_people_ownership_required"] == true -> "Party ${i + 1}: ownership is required."
            ownership != null && ownership !in 0.0..100.0 -> "Party ${i + 1}: ownership must be between 0 and 100."
            else -> null
        }
    } ?: when {
        parties.isEmpty() -> "Add at least one key person."
        parties.sumOf { it.get("ownership_percent")?.takeUnless { v -> v.isJsonNull }?.asDouble ?: 0.0 } > 100.0 ->
            "The ownership shares add up to more than 100%."
        else -> null
    }
    if (problem != null) return ex.reply(400, detail(problem))
    s.state.keyPeople = parties
    // A party that gets a verification link, by the same rule the SDK asks their email by.
    s.state.pending = parties.filter { partyRequiresEmail(gson.fromJson(it, KybKeyPersonInput::class.java), roleSettings) }
        .map { p ->
            val name = str(p, "full_name") ?: str(p, "company_name")
            mutableMapOf("name" to name, "role" to (str(p, "role") ?: p.getAsJsonArray("roles")?.firstOrNull()?.asString),
                "entity_type" to (if (str(p, "full_name") == null) "company" else "person"), "status" to "pending",
                "verification_link" to "$baseUrl/verify/${s.id}/${name?.replace(' ', '-')}")
        }
    ex.reply(200, moveOn(s) + kybPending(s))
}
