/*
 * Tags each RuleMatch with whether a keyword or watch rule matched.
 */
package com.elnerix.core.model

enum class RuleType { KEYWORD, WATCH }
