/*
 * Holds the core module's version string as a single compile-time constant.
 */
package com.elnerix.core

/**
 * ElneRix 纯逻辑核心模块。
 */
public object ElneRixCore {
    public const val VERSION: String = "0.1.0"
}
