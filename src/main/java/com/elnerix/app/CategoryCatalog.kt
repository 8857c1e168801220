package com.elnerix.app

import android.content.Context
import com.elnerix.core.category.CategoryClassifier
import com.elnerix.core.category.CategoryDefinition
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户可编辑的分类资料。
 */
class CategoryCatalog(context: Context) {
    private val prefs = context.getSharedPreferences("elnerix_categories", Context.MODE_PRIVATE)

    fun definitions(): List<CategoryDefinition> {
        // The defaults apply only when nothing has ever been saved.
        val raw = prefs.getString("definitions", null)
            ?: return CategoryClassifier.defaultDefinitions()
        // Any parse failure yields an empty list, not the defaults. That includes bad JSON or a
        // missing id, name or keywords field.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val keywords = item.getJSONArray("keywords")
                CategoryDefinition(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    keywords = (0 until keywords.length()).map { keywords.getString(it) },
                    enabled = item.optBoolean("enabled", true),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(definitions: List<CategoryDefinition>) {
        // Duplicate ids are rejected with IllegalArgumentException before anything is written.
        require(definitions.map { it.id }.distinct().size == definitions.size)
        val array = JSONArray()
        definitions.forEach {
            // Each item is checked while the array is built, so one bad item throws before commit
            // and nothing partial is stored.
            require(
                it.id.matches(Regex("[A-Za-z0-9_-]+")) &&
                    it.name.isNotBlank() && !it.name.contains(',') && !it.name.contains('\n')
            )
            array.put(JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("keywords", JSONArray(it.keywords))
                .put("enabled", it.enabled))
        }
        // commit() writes synchronously and returns false on failure; check turns that into
        // IllegalStateException with this message.
        check(prefs.edit().putString("definitions", array.toString()).commit()) { "分类未能保存，请重试" }
    }
}
