/*
 * Reports LineageOS when any of three build strings contains "lineage", ignoring case.
 */
package com.elnerix.core.device

object DeviceSystem {
    fun isLineage(osVersion: String, display: String, fingerprint: String): Boolean =
        listOf(osVersion, display, fingerprint).any { it.lowercase().contains("lineage") }
}
