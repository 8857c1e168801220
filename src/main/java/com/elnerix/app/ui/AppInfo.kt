package com.elnerix.app.ui

import android.graphics.drawable.Drawable

/** 应用信息：包名、名称与图标。 */
data class AppInfo(val packageName: String, val label: String, val icon: Drawable?)
