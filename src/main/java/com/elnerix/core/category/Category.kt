/*
 * Declares the default message categories and their Chinese display names.
 */
package com.elnerix.core.category

/**
 * 默认分类及其中文展示名。
 */
enum class Category(val displayName: String) {
    RISK("风险线索"),
    RECRUITMENT("招聘"),
    JOB_SEEKING("求职"),
    SERVICE("服务"),
    RENTAL("租赁"),
    REPAIR("维修"),
    ;
}
