package com.elnerix.core.sharing

/** 可分享的分类信息类别。 */
enum class ShareCategory {
    RECRUITMENT,
    JOB_SEEKING,
    SERVICE,
    RENTAL,
    REPAIR,
    ;

    companion object {
        /** 本应用声明可分享的类别。 */
        val DECLARED: Set<ShareCategory> = entries.toSet()

        /** Null for a name that is not a category. */
        fun fromName(name: String): ShareCategory? = entries.firstOrNull { it.name == name }
    }
}
