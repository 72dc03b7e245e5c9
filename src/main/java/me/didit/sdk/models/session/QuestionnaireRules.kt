package me.didit.sdk.models.session

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

/** Comparison of a [BranchingRule]; the API sends the lowercase name (e.g. `not_equals`). */
enum class ConditionOperator {
    EQUALS,
    NOT_EQUALS,
    CONTAINS,
    GREATER_THAN,
    GREATER_THAN_OR_EQUALS,
    LESS_THAN,
    LESS_THAN_OR_EQUALS,
    IN,
    NOT_IN,
    IS_EMPTY,
    IS_NOT_EMPTY;

    companion object {
        /** Null for unknown operators. */
        fun from(value: String?): ConditionOperator? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}

/** How the rules of a group combine. */
enum class LogicOperator {
    AND,
    OR;

    companion object {
        /** "or" in any case gives OR; anything else, including null, gives AND. */
        fun from(value: String?): LogicOperator = if (value.equals("or", ignoreCase = true)) OR else AND
    }
}

/** The value a rule compares against. */
sealed class RuleValue {
    data class StringValue(val value: String) : RuleValue()
    data class NumberValue(val value: Double) : RuleValue()
    data class ArrayValue(val value: List<String>) : RuleValue()

    /** Null for arrays. */
    val stringValue: String?
        get() = when (this) {
            is StringValue -> value
            is NumberValue -> formatNumber(value)
            is ArrayValue -> null
        }

    /** The numeric form, parsing strings; null when there is none. */
    val doubleValue: Double?
        get() = when (this) {
            is StringValue -> value.toDoubleOrNull()
            is NumberValue -> value
            is ArrayValue -> null
        }

    /** The array's items, or a single value as a one-item list. */
    val arrayValue: List<String>
        get() = when (this) {
            is ArrayValue -> value
            else -> listOfNotNull(stringValue)
        }

    companion object {
        /** Numbers become [NumberValue], other primitives [StringValue]; null and objects give null. */
        fun from(json: JsonElement?): RuleValue? = when {
            json is JsonArray -> ArrayValue(json.filterIsInstance<JsonPrimitive>().map { it.asString })
            json is JsonPrimitive && json.isNumber -> NumberValue(json.asDouble)
            json is JsonPrimitive -> StringValue(json.asString)
            else -> null
        }
    }
}

/** One rule: compare the answer of node [field] with [value] using [operator]. */
data class BranchingRule(
    val field: String,
    val operator: ConditionOperator,
    val value: RuleValue?,
)

/** Visibility condition of a question or node. */
data class Condition(val rules: List<BranchingRule>, val logic: LogicOperator)

/** Rules that make a question required when they match. */
data class RequiredIf(val rules: List<BranchingRule>, val logic: LogicOperator)

/** A graph branch: when its rules match, navigation goes to node [goto]. */
data class Branch(
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
    val goto: String?,
)
