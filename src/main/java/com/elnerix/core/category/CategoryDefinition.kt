/*
 * A named category matched by its keywords, enabled by default.
 */
package com.elnerix.core.category

data class CategoryDefinition(
    val id: String,
    val name: String,
    val keywords: List<String>,
    val enabled: Boolean = true,
)
