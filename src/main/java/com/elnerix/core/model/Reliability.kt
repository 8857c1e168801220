/*
 * Three reliability levels, declared in order CONFIRMED, PROBABLE, UNKNOWN.
 */
package com.elnerix.core.model

enum class Reliability { CONFIRMED, PROBABLE, UNKNOWN }
