/*
 * Builds the Chinese guidance text about the current phone and how to keep the app alive in the
 * background. Every property re-reads the Build fields each time it is read; nothing is cached.
 * The background text checks for Lineage first, then picks text by DeviceFamily. Every branch ends
 * with the same battery warning.
 */
package com.elnerix.app.ui

import android.os.Build
import com.elnerix.app.Brand
import com.elnerix.core.device.DeviceFamily
import com.elnerix.core.device.DeviceSystem

object DeviceGuidance {
    /**
     * Recomputed from the manufacturer and brand strings on every read.
     */
    val family: DeviceFamily get() = DeviceFamily.detect(Build.MANUFACTURER, Build.BRAND)

    /** 当前手机厂商/型号/系统版本描述。 */
    val description: String
        get() = "当前手机：${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"

    /** 是否为 Lineage 系统（标准 Android 风格的设置）。 */
    private val lineage: Boolean
        get() = DeviceSystem.isLineage(
            Build.VERSION.INCREMENTAL,
            Build.DISPLAY,
            Build.FINGERPRINT,
        )

    /** 根据厂商给出后台保活操作指引。 */
    val background: String
        get() {
            val promiseWarn = Brand.text("系统提示可能比较耗电，是说允许小猫在后台使用电池；实际耗电看手机统计。这些设置不能单独保证永不漏消息。")
            // This check comes first, so a Lineage build gets the stock-Android steps whatever its
            // manufacturer reports.
            if (lineage) {
                return Brand.text("请打开小猫的应用信息，进入「应用电池用量」，开启「允许后台使用」，并选择「不限制」或「无限制」。这台手机使用标准 Android 风格的设置，无需寻找 MIUI 的自启动菜单。") + promiseWarn
            }
            // The when has no else branch, so it must cover every DeviceFamily case, and any new
            // case needs its own text here.
            return when (family) {
                DeviceFamily.OPPO_FAMILY ->
                    "一加已实测：开启「允许后台使用」，再选「无限制」（有的版本叫「不限制」），不要停在「优化」。还要检查自启动。OPPO、realme 的名称可能不同，需要对照本机确认。" + promiseWarn
                DeviceFamily.XIAOMI ->
                    Brand.text("已识别小米系手机。请在本机查找应用的后台自启动和省电设置，将小猫设为允许后台运行、无电池限制。具体开关名称与位置待这台手机实测核对，不代表已经自动设置。") + promiseWarn
                DeviceFamily.HONOR ->
                    "已识别荣耀手机。请检查应用启动管理和后台活动限制；菜单随系统版本变化，具体设置待本机核对，不代表已经自动设置。" + promiseWarn
                DeviceFamily.HUAWEI ->
                    "已识别华为手机。请检查应用启动管理和后台活动限制；荣耀与华为分别核对，具体设置待本机实测，不代表已经自动设置。" + promiseWarn
                DeviceFamily.OTHER ->
                    "请在本机应用设置中允许后台活动，检查电池优化和自启动限制。找不到时搜索「后台」或「电池」。" + promiseWarn
            }
        }
}
