package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Raw wire shape of a questionnaire. Text fields (titles, descriptions, placeholders, labels) are
 * kept as raw JSON: either a plain string or an object of translations keyed by language code.
 */
data class QuestionnaireRaw(
    @SerializedName("questionnaire_id") val questionnaireId: String,
    @SerializedName("title") val title: JsonElement? = null,
    @SerializedName("description") val description: JsonElement? = null,
    @SerializedName("sections") val sections: List<QuestionnaireSectionRaw>? = null,
    @SerializedName("graph") val graph: QuestionnaireGraphRaw? = null,
)

/** Raw questionnaire section. */
data class QuestionnaireSectionRaw(
    @SerializedName("uuid") val uuid: String? = null,
    @SerializedName("title") val title: JsonElement? = null,
    @SerializedName("description") val description: JsonElement? = null,
    @SerializedName("items") val items: List<QuestionnaireElementRaw>? = null,
)

/** Raw questionnaire element (a question or a display-only item). */
data class QuestionnaireElementRaw(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("node_id") val nodeId: String? = null,
    @SerializedName("element_type") val elementType: String? = null,
    @SerializedName("title") val title: JsonElement? = null,
    @SerializedName("description") val description: JsonElement? = null,
    @SerializedName("is_required") val isRequired: Boolean? = null,
    @SerializedName("required_if") val requiredIf: ConditionRaw? = null,
    @SerializedName("condition") val condition: ConditionRaw? = null,
    @SerializedName("element_properties") val elementProperties: QuestionnaireElementPropertiesRaw? = null,
)

/** Type-specific settings of an element. */
data class QuestionnaireElementPropertiesRaw(
    @SerializedName("placeholder") val placeholder: JsonElement? = null,
    @SerializedName("choices") val choices: List<QuestionnaireChoiceRaw>? = null,
    @SerializedName("max_files") val maxFiles: Int? = null,
)

/** Raw option of a choice or dropdown element. */
data class QuestionnaireChoiceRaw(
    @SerializedName("value") val value: String,
    @SerializedName("label") val label: JsonElement? = null,
    @SerializedName("requires_text_input") val requiresTextInput: Boolean? = null,
)

/** Raw branching graph: nodes keyed by node id. */
data class QuestionnaireGraphRaw(
    @SerializedName("start_node") val startNode: String? = null,
    @SerializedName("nodes") val nodes: Map<String, GraphNodeRaw>? = null,
)

/** Raw graph node. */
data class GraphNodeRaw(
    @SerializedName("element_type") val elementType: String? = null,
    @SerializedName("title") val title: JsonElement? = null,
    @SerializedName("description") val description: JsonElement? = null,
    @SerializedName("next") val next: String? = null,
    @SerializedName("branches") val branches: List<ConditionRaw>? = null,
    @SerializedName("condition") val condition: ConditionRaw? = null,
)

/** Raw rule group: a condition, a required_if, or (with [goto]) a branch. */
data class ConditionRaw(
    @SerializedName("rules") val rules: List<BranchingRuleRaw>? = null,
    @SerializedName("logic") val logic: String? = null,
    @SerializedName("goto") val goto: String? = null,
)

/** Raw rule; [value] is a string, number, boolean or array. */
data class BranchingRuleRaw(
    @SerializedName("field") val field: String,
    @SerializedName("operator") val operator: String,
    @SerializedName("value") val value: JsonElement? = null,
)
