/*
 * Pairs an export file's name with its full text content.
 */
package com.elnerix.app.ui

data class ExportFile(val name: String, val content: String)
