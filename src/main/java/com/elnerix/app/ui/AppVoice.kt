package com.elnerix.app.ui

import com.elnerix.app.Brand

/** 帮助页的按钮文字与结果提示。 */
object AppVoice {
    val openHelpWebsite: String get() = "打开帮助网站"
    val checkWebsiteStatus: String get() = "检查网站版本"
    val waitingForWebsite: String get() = "正在连接网站…"

    /** [tag] names the outcome: "version-read" when the site answered with a version. */
    fun catToast(text: String, tag: String): String =
        Brand.text(if (tag == "version-read") "小猫看过了：$text" else text)
}
