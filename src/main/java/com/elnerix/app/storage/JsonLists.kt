/*
 * Backs the JSON-string list columns: Mappers encodes keyword and scope lists when storing rules
 * and decodes them when reading.
 */
package com.elnerix.app.storage

import org.json.JSONArray

/** 字符串列表与 JSON 数组字符串互转；空白或无法解析的输入解码为空列表。 */
object JsonLists {
    fun encode(list: List<String>): String =
        JSONArray().apply { list.forEach { put(it) } }.toString()

    fun decode(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            // If getString throws for any element, the catch discards the whole list, not just
            // that element.
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
