/*
 * Turns raw questionnaire data into a questionnaire whose texts are in one language. `from` walks
 * sections and their elements to build questions, and turns the raw graph into graph nodes. Both
 * paths share two helpers: `rules` for rule groups and `localized` for texts. An element of
 * unknown type is dropped from its section, but in the graph it becomes a PARAGRAPH node.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.UUID

/**
 * A questionnaire with its texts resolved for one language.
 */
data class Questionnaire(
    val questionnaireId: String,
    val title: String?,
    val description: String?,
    val sections: List<QuestionnaireSection>,
    val graph: QuestionnaireGraph?,
) {
    companion object {
        /**
         * Builds the questionnaire from [raw], picking each text's translation for [languageCode].
         * Elements of an unknown type and rules with an unknown operator are left out.
         */
        fun from(raw: QuestionnaireRaw, languageCode: String): Questionnaire {
            // Binds `languageCode` once, so every text below is resolved the same way. A missing
            // text is a null receiver, which `localized` turns into null.
            fun JsonElement?.text() = localized(languageCode)
            // A section without a uuid gets a random one, so parsing the same raw data twice gives
            // different section ids.
            return Questionnaire(
                questionnaireId = raw.questionnaireId,
                title = raw.title.text(),
                description = raw.description.text(),
                sections = raw.sections.orEmpty().map { s ->
                    QuestionnaireSection(
                        uuid = s.uuid ?: UUID.randomUUID().toString(),
                        title = s.title.text(),
                        description = s.description.text(),
                        items = s.items.orEmpty().mapNotNull { e ->
                            val type = QuestionType.from(e.elementType) ?: return@mapNotNull null
                            // With no properties, placeholder and choices are null and `maxFiles`
                            // falls back to 1.
                            val props = e.elementProperties
                            // A missing title becomes "", and a choice with no label shows its
                            // value. A rule group whose operators are all unknown still yields a
                            // condition, with an empty rule list.
                            QuestionnaireQuestion(
                                uuid = e.uuid,
                                nodeId = e.nodeId,
                                type = type,
                                title = e.title.text() ?: "",
                                description = e.description.text(),
                                placeholder = props?.placeholder.text(),
                                isRequired = e.isRequired == true,
                                requiredIf = e.requiredIf?.let { RequiredIf(rules(it), LogicOperator.from(it.logic)) },
                                condition = e.condition?.let { Condition(rules(it), LogicOperator.from(it.logic)) },
                                choices = props?.choices?.map { c ->
                                    QuestionnaireChoice(c.value, c.label.text() ?: c.value, c.requiresTextInput == true)
                                },
                                maxFiles = props?.maxFiles ?: 1,
                            )
                        },
                    )
                },
                graph = raw.graph?.let { g ->
                    QuestionnaireGraph(
                        startNode = g.startNode,
                        nodes = g.nodes.orEmpty().mapValues { (_, n) ->
                            GraphNode(
                                // Only section headers matter for a node's type; unknown types
                                // count as display-only paragraphs.
                                elementType = QuestionType.from(n.elementType) ?: QuestionType.PARAGRAPH,
                                title = n.title.text(),
                                description = n.description.text(),
                                next = n.next,
                                branches = n.branches?.map { b -> Branch(rules(b), LogicOperator.from(b.logic), b.goto) },
                                condition = n.condition?.let { Condition(rules(it), LogicOperator.from(it.logic)) },
                            )
                        },
                    )
                },
            )
        }

        /**
         * Unknown operators drop only their own rule. For example, rules with `equals` and
         * `between` give one rule. A null or object value gives a rule whose value is null.
         */
        private fun rules(group: ConditionRaw): List<BranchingRule> =
            group.rules.orEmpty().mapNotNull { r ->
                ConditionOperator.from(r.operator)?.let { BranchingRule(r.field, it, RuleValue.from(r.value)) }
            }

        /**
         * A JSON string as is; for an object of translations, the entry for [languageCode], then
         * one with the same base language ("pt" for "pt-BR"), then "en", then the first one.
         * Blank text gives null.
         */
        private fun JsonElement?.localized(languageCode: String): String? {
            // A numeric primitive yields its string form. JsonNull and arrays give null.
            val text = when (this) {
                is JsonPrimitive -> asString
                is JsonObject -> {
                    // "pt-BR" and "pt_br" both give "pt", and "EN" gives "en".
                    fun base(code: String) = code.substringBefore('-').substringBefore('_').lowercase()
                    // Nested objects, arrays and nulls among the translations are ignored. The map
                    // keeps the JSON order, so "first" means first as sent.
                    val texts = entrySet().filter { (_, v) -> v is JsonPrimitive }
                        .associate { (k, v) -> k to v.asString }
                    // The exact key must match case, but the base match does not. For "pt-BR" with
                    // {"en":"Hi","pt":"Olá"}, the exact lookup misses and the base "pt" gives
                    // "Olá".
                    texts[languageCode]
                        ?: texts.entries.firstOrNull { base(it.key) == base(languageCode) }?.value
                        ?: texts["en"]
                        ?: texts.values.firstOrNull()
                }
                else -> null
            }
            // Blankness is checked only after choosing. A blank exact translation gives null; it
            // does not move on to "en".
            return text?.takeIf { it.isNotBlank() }
        }
    }
}

/** A page of questions with its heading. */
data class QuestionnaireSection(
    val uuid: String,
    val title: String?,
    val description: String?,
    val items: List<QuestionnaireQuestion>,
)
