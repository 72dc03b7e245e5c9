/*
 * Parses JSON text by recursive descent with one shared cursor, starting at `readObject`. Values
 * come back as `LinkedHashMap`, `ArrayList`, `String`, `Boolean`, null or `Double`. Malformed or
 * truncated text ends in a failed check or an index-out-of-range exception.
 */
package me.didit.sdk.autodetection.tinydetect.document

internal class JsonReader(private val text: String) {
    private var index = 0

    /**
     * Skips whitespace by moving the cursor but leaves it on the returned character.
     */
    private fun peek(): Char {
        while (text[index].isWhitespace()) index += 1
        return text[index]
    }

    private fun expect(character: Char) {
        check(peek() == character) { "invalid detector metadata" }
        index += 1
    }

    fun readObject(): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        readItems('{', '}') {
            val key = readString()
            expect(':')
            result[key] = readValue()
        }
        return result
    }

    private fun readArray(): List<Any?> {
        val result = ArrayList<Any?>()
        readItems('[', ']') { result.add(readValue()) }
        return result
    }

    /**
     * Handles empty containers and comma-separated items. A trailing comma makes `item` run on the
     * closing character and fail.
     */
    private fun readItems(open: Char, close: Char, item: () -> Unit) {
        expect(open)
        if (peek() == close) {
            index += 1
            return
        }
        item()
        while (peek() == ',') {
            index += 1
            item()
        }
        expect(close)
    }

    private fun readValue(): Any? = when (peek()) {
        '{' -> readObject()
        '[' -> readArray()
        '"' -> readString()
        't' -> readLiteral("true", true)
        'f' -> readLiteral("false", false)
        'n' -> readLiteral("null", null)
        else -> readNumber()
    }

    private fun readString(): String {
        val result = StringBuilder()
        expect('"')
        while (true) {
            val character = text[index++]
            if (character == '"') return result.toString()
            if (character != '\\') {
                result.append(character)
                continue
            }

            when (val escape = text[index++]) {
                'b' -> result.append('\b')
                'f' -> result.append('\u000C')
                'n' -> result.append('\n')
                'r' -> result.append('\r')
                't' -> result.append('\t')
                'u' -> {
                    result.append(text.substring(index, index + 4).toInt(16).toChar())
                    index += 4
                }
                else -> result.append(escape)
            }
        }
    }

    /**
     * The whole word must match at the cursor, so "tru" fails the check.
     */
    private fun readLiteral(word: String, value: Any?): Any? {
        check(text.startsWith(word, index)) { "invalid detector metadata" }
        index += word.length
        return value
    }

    /**
     * Relies on `readValue` having already skipped whitespace. It takes the longest run of number
     * characters, so "1e-3" gives 0.001.
     */
    private fun readNumber(): Double {
        val start = index
        while (index < text.length && text[index] in "+-.0123456789eE") index += 1
        return text.substring(start, index).toDouble()
    }
}
