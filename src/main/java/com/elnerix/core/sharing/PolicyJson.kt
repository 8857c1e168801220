/*
 * Reads a JSON text into plain Kotlin maps, lists, strings, numbers and booleans with a small
 * recursive-descent Reader, then copies the fields it knows onto a SharePolicy. Reader keeps one
 * cursor, pos, over the string. Each parse method consumes exactly its own construct and leaves
 * pos just after it, skipping whitespace before tokens. parse fails unless the whole payload is
 * used and the top level is an object. jsonToPolicy never throws on wrong types and falls back to
 * defaults instead.
 */
package com.elnerix.core.sharing

/**
 * 策略 JSON：解析为 Map（数组为 List，整数为 Long，小数为 Double），再转换为 [SharePolicy]。
 */
object PolicyJson {

    /** Throws IllegalArgumentException on malformed JSON or a top level that is not an object. */
    @Suppress("UNCHECKED_CAST")
    fun parse(payload: String): Map<String, Any?> {
        val reader = Reader(payload)
        val value = reader.value()
        reader.skipSpace()
        // Text left over after the first value fails here, for example "{} x".
        require(reader.pos == payload.length && value is Map<*, *>) { "not a JSON object" }
        return value as Map<String, Any?>
    }

    /** Missing numbers become 0 and are then rejected by the validator's range checks. */
    fun jsonToPolicy(map: Map<String, Any?>): SharePolicy {
        // A Double such as 3.9 truncates to 3, while a quoted "3" is not a Number and becomes 0.
        fun long(key: String) = (map[key] as? Number)?.toLong() ?: 0L
        fun string(key: String) = map[key] as? String
        // Unknown category names and list items that aren't strings are dropped without error.
        // scheduleMode falls back to TIME_SENSITIVE and maxBatchSize to 50 when the value is
        // absent or has another type.
        return SharePolicy(
            policyVersion = long("policyVersion"),
            issuedAt = long("issuedAt"),
            expiresAt = long("expiresAt"),
            minClientVersion = long("minClientVersion").toInt(),
            maxClientVersion = long("maxClientVersion").toInt(),
            categoriesEnabled = (map["categoriesEnabled"] as? List<*>).orEmpty()
                .mapNotNull { (it as? String)?.let(ShareCategory::fromName) }.toSet(),
            allowedSources = (map["allowedSources"] as? List<*>).orEmpty().filterIsInstance<String>().toSet(),
            scheduleMode = string("scheduleMode") ?: "TIME_SENSITIVE",
            nightWindowStart = string("nightWindowStart"),
            nightWindowEnd = string("nightWindowEnd"),
            sharePaused = map["sharePaused"] as? Boolean ?: false,
            maxBatchSize = (map["maxBatchSize"] as? Number)?.toInt() ?: 50,
        )
    }

    private class Reader(val s: String) {
        var pos = 0

        fun skipSpace() { while (pos < s.length && s[pos].isWhitespace()) pos++ }

        fun value(): Any? {
            skipSpace()
            require(pos < s.length) { "unexpected end" }
            return when (s[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        private fun expect(c: Char) {
            skipSpace()
            require(pos < s.length && s[pos] == c) { "expected '$c' at $pos" }
            pos++
        }

        /** Consumes a comma if one comes next. */
        private fun comma(): Boolean {
            skipSpace()
            if (s.getOrNull(pos) != ',') return false
            pos++
            return true
        }

        private fun obj(): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            expect('{')
            skipSpace()
            // The empty object is handled before the loop because the do-while always reads at
            // least one key.
            if (s.getOrNull(pos) == '}') { pos++; return out }
            do {
                skipSpace()
                // Keys must be quoted, since string() starts with expect('"'). With a duplicate
                // key, the later value replaces the earlier one and keeps the earlier position in
                // the LinkedHashMap.
                val key = string()
                expect(':')
                out[key] = value()
            } while (comma())
            expect('}')
            return out
        }

        private fun array(): List<Any?> {
            val out = ArrayList<Any?>()
            expect('[')
            skipSpace()
            if (s.getOrNull(pos) == ']') { pos++; return out }
            do {
                out += value()
            } while (comma())
            expect(']')
            return out
        }

        private fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                require(pos < s.length) { "unterminated string" }
                val c = s[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        val e = s[pos++]
                        when (e) {
                            'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                            'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                            'u' -> { sb.append(s.substring(pos, pos + 4).toInt(16).toChar()); pos += 4 }
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun literal(word: String, result: Any?): Any? {
            require(s.startsWith(word, pos)) { "bad literal at $pos" }
            pos += word.length
            return result
        }

        private fun number(): Number {
            val start = pos
            while (pos < s.length && (s[pos].isDigit() || s[pos] in "+-.eE")) pos++
            val text = s.substring(start, pos)
            // "42" becomes the Long 42, while "1.5", "1e3" and integers too large for a Long
            // become Double.
            return text.toLongOrNull() ?: text.toDouble()
        }
    }
}
