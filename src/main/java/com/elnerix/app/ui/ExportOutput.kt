/*
 * Writes text as UTF-8 to a stream and closes it; a null stream throws.
 */
package com.elnerix.app.ui

import java.io.OutputStream

fun writeExportOutput(output: OutputStream?, content: String) {
    (output ?: error("无法打开导出文件")).use {
        it.write(content.toByteArray(Charsets.UTF_8))
    }
}
