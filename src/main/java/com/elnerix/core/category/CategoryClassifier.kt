/*
 * Classifies message text into categories by substring search over normalized keywords. There are
 * two paths. One takes configurable definitions and returns their ids. The other uses the built-in
 * table and returns enum values. Both normalize the body once per call and normalize each keyword
 * while testing it.
 */
package com.elnerix.core.category

import com.elnerix.core.parse.TextNormalizer

/**
 * 纯逻辑分类分类器。把消息正文按关键词归到
 * [CategoryDefinition]，供运行时捕获流水线给一条消息打上分类标签。
 *
 * 设计要点：
 * - 用 [TextNormalizer.forKeywordMatch] 同口径规范化后做子串匹配。
 * - **一条消息可命中多个分类**，
 *   所以返回 **List<String>**（分类 id），而非单个。按 definitions 遍历出现顺序去重。
 * - 只处理 [CategoryDefinition.enabled] 为 true 的分类。
 * - 零 Android 依赖，纯函数。
 */
object CategoryClassifier {

    /**
     * 内置默认分类关键词表。
     */
    private val keywords = mapOf<Category, List<String>>(
        Category.RISK to listOf(
            "欠薪", "拖欠工资", "不发工资", "扣薪", "克扣", "工资拖欠", "讨薪",
            "用工纠纷", "劳动仲裁", "老板跑路", "维权", "风险警示",
            "诈骗", "骗局", "可疑", "催收", "逾期", "冻结",
            "征信", "刷单", "冒充",
        ),
        Category.RECRUITMENT to listOf(
            "招聘", "招人", "诚聘", "急聘", "招工", "招司机", "诚招", "司机招聘",
            "工装手", "高薪", "入职", "岗位", "薪资", "五险一金",
            "面试", "全职", "兼职", "来一个", "随时上车",
        ),
        Category.JOB_SEEKING to listOf(
            "求职", "找工作", "找活", "找活干", "找事做",
            "应聘", "简历", "求兼职", "求职意向", "求介绍",
        ),
        Category.SERVICE to listOf(
            "轮胎", "对讲机", "配件", "备件", "配套",
            "代办", "中介", "家政", "保洁", "搬家", "跑腿", "代购",
        ),
        Category.RENTAL to listOf(
            "出租", "租房", "招租", "房源",
            "租金", "押一付", "合租", "租赁", "转租", "房东",
        ),
        Category.REPAIR to listOf(
            "维修", "修理",
            "加固", "回收", "切割", "取螺丝",
            "安装", "清洗", "疏通", "开锁", "电工",
            "水暖", "空调加氟",
        ),
    )

    /**
     * 内置默认 [Category] 列表，转换为 [CategoryDefinition] 列表。
     * id 用 [Category] 枚举名，name 用对应中文展示名。
     */
    fun defaultDefinitions(): List<CategoryDefinition> = keywords.map { (category, kws) ->
        CategoryDefinition(id = category.name, name = category.displayName, keywords = kws)
    }

    /**
     * 把 [body] 按关键词归到命中的分类 id 列表（一条可多分类）。
     *
     * 规则：
     * 1. 仅检查 [CategoryDefinition.enabled] 的分类；
     * 2. 用 TextNormalizer 同口径规范化后做子串匹配，规范化后为空的关键词不参与匹配；
     * 3. 命中即收集（去重），返回按 [definitions] 原始顺序的 id 列表；
     * 4. 无命中返回空列表。
     */
    fun classify(body: String, definitions: List<CategoryDefinition>): List<String> {
        // Keywords are normalized on every call, so the cost grows with the body length times the
        // total keyword count across enabled definitions.
        val norm = TextNormalizer.forKeywordMatch(body)
        return definitions
            .filter { it.enabled }
            .filter { def ->
                def.keywords.any { kw ->
                    val needle = TextNormalizer.forKeywordMatch(kw)
                    needle.isNotEmpty() && norm.contains(needle)
                }
            }
            .map { it.id }
            .distinct()
    }

    /** 便捷：基于内置默认关键词表分类。 */
    fun classify(body: String): List<Category> {
        val norm = TextNormalizer.forKeywordMatch(body)
        // This path has no enabled flag to check. The order follows the map's insertion order,
        // which is the enum's declaration order. For example, a body hitting both a REPAIR keyword
        // and a RECRUITMENT keyword yields [RECRUITMENT, REPAIR].
        return keywords.filter { (_, kws) ->
            kws.any { norm.contains(TextNormalizer.forKeywordMatch(it)) }
        }.map { it.key }
    }
}
