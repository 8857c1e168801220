/*
 * A Compose wrapper that gives Fmt.categoryLabels the current catalog's id-to-name map, so catalog
 * names win over Category display names.
 */
package com.elnerix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.elnerix.app.CategoryCatalog

/**
 * 类别 id 列表 → 显示名，名称取自当前的类别目录。
 */
@Composable
fun categoryLabelsForDisplay(csv: String?): String {
    val context = LocalContext.current
    // The catalog is read again on every recomposition. If ids repeat, associate keeps the last
    // name.
    val labels = CategoryCatalog(context).definitions().associate { it.id to it.name }
    return Fmt.categoryLabels(csv, labels)
}
