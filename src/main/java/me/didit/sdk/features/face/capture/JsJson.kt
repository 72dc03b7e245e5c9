package me.didit.sdk.features.face.capture

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object JsJson {

    /** English: Converts a plain value (maps, iterables, numbers, strings, booleans) to a Gson element. */
    /** Português: Converte um valor simples (mapas, iteráveis, números, strings, booleanos) em elemento Gson. */
    fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Int, is Long, is Short, is Byte -> JsonPrimitive((value as Number).toLong())
        is Number -> number(value.toDouble())
        is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k.toString(), element(v)) } }
        is Iterable<*> -> JsonArray().apply { value.forEach { add(element(it)) } }
        else -> throw IllegalArgumentException("Not a JSON value: ${value::class.java.name}")
    }

    /** English: Wraps a value so that its null fields are kept when serialized. */
    /** Português: Envolve um valor para que seus campos nulos sejam mantidos na serialização. */
    fun wire(value: Any?): ExplicitNulls = ExplicitNulls(element(value))

    private fun number(value: Double): JsonElement =
        jsonNumber(value)?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE

    /**
     * Because the adapter is attached to the class, nulls inside it are kept even when the
     * enclosing Gson omits them.
     */
    @JsonAdapter(ExplicitNulls.Adapter::class)
    class ExplicitNulls(val element: JsonElement) {
        class Adapter : TypeAdapter<ExplicitNulls>() {
            /**
             * serializeNulls makes JsonNull members inside objects get written instead of dropped.
             */
            private val gson = GsonBuilder().serializeNulls().create()

            override fun write(out: JsonWriter, value: ExplicitNulls?) {
                if (value == null) out.nullValue() else gson.toJson(value.element, out)
            }

            override fun read(reader: JsonReader): ExplicitNulls =
                ExplicitNulls(gson.fromJson(reader, JsonElement::class.java))
        }
    }
}
