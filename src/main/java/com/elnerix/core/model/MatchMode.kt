/*
 * Sets a KeywordRule's matchMode, which defaults to ANY there.
 */
package com.elnerix.core.model

enum class MatchMode { ANY, ALL }
