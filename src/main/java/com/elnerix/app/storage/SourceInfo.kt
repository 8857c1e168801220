/*
 * Immutable value pairing a source package with its app name.
 */
package com.elnerix.app.storage

data class SourceInfo(val sourcePackage: String, val sourceAppName: String)
