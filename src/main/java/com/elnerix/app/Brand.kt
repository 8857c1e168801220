package com.elnerix.app

/**
 * Branding for the app: name, slug, help and release addresses, and wording.
 */
object Brand {
    /**
     * Fixed at false, so the branding below always resolves to the cat name and slug, and text()
     * returns its input unchanged.
     */
    val isWind: Boolean = false

    val name: String get() = if (isWind) "风电雷达" else "招财猫"
    /**
     * The slug is the path segment in all four addresses below.
     */
    val slug: String get() = if (isWind) "windradar" else "zhaocaimao"

    /** The two lines of the help site; a setting (system property) can point them elsewhere. */
    private val primarySite: String get() = System.getProperty("elnerix.primarySite", "https://primary-site.example")
    private val backupSite: String get() = System.getProperty("elnerix.backupSite", "https://backup-site.example")

    val helpUrl: String
        get() = "$primarySite/$slug/help/"

    val helpBackupUrl: String
        get() = "$backupSite/$slug/help/"

    val releaseBackupUrl: String
        get() = "$backupSite/$slug/release.json"

    val releaseUrl: String
        get() = "$primarySite/$slug/release.json"

    /** Converts shared implementation copy into the view-app wording. */
    fun text(value: String): String {
        if (!isWind) return value
        var text = value
        // Pairs apply in list order, each to the previous result, so a longer phrase must come
        // before any shorter phrase it contains. For example, "攒下的余粮" comes before "余粮", "领养一只"
        // before "领养", and the whole cat sentences before "小猫"; otherwise the fragment is swapped
        // first and the longer match is lost.
        listOf(
            "让小猫在屏幕上陪着你" to "显示悬浮雷达",
            "挑一只合眼缘的，让它陪着你" to "设置雷达标志的大小与透明度",
            "小猫正在帮你守着消息" to "通知监测运行中",
            "小猫正安静守着\n有你关心的消息，就把卡片递给你" to
                "当前没有待看消息\n符合规则的通知会以卡片显示",
            "小猫要替你守好消息，需要你打开这四扇门。每扇门都对应一项手机设置，跟着点开就好。" to
                "请完成通知读取、发送提醒、悬浮显示与后台运行四项系统设置。",
            "招财猫" to "风电雷达",
            "为小猫打开四扇门" to "权限与后台保护",
            "第一扇门：让我收到消息" to "第一步：读取系统通知",
            "第二扇门：让我提醒你" to "第二步：允许提醒",
            "第三扇门：让我待在屏幕上" to "第三步：悬浮显示",
            "第四扇门：让我安心守着" to "第四步：后台运行",
            "帮我看着啥" to "关键词监测",
            "帮我盯着谁" to "来源盯守",
            "猫仓库" to "消息记录",
            "攒下的余粮" to "分类资料",
            "余粮" to "分类资料",
            "喊你的声音" to "提示音设置",
            "选一只小猫" to "雷达外观",
            "挑一只合眼缘的，让它陪着你" to "设置雷达标志的大小与透明度",
            "小猫的深浅" to "雷达透明度",
            "测试悬浮猫" to "测试悬浮雷达",
            "收起，让小猫陪着你" to "收起设置，保持监测",
            "小猫" to "雷达",
            "猫已" to "雷达已",
            "领养一只" to "启用",
            "领养" to "启用",
        ).forEach { (from, to) -> text = text.replace(from, to) }
        return text
    }
}
