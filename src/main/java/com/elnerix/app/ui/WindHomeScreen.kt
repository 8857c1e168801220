package com.elnerix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elnerix.app.Brand

/** 另一品牌的首页：未读数与八个入口。 */
@Composable
fun WindHomeScreen(
    vm: HomeViewModel,
    onOpenHistory: () -> Unit,
    onOpenPermissions: () -> Unit,
    onOpenKeywordRules: () -> Unit,
    onOpenWatchRules: () -> Unit,
    onOpenSound: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenCatAppearance: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    val unread by vm.unreadCount.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(Brand.text("招财猫"), style = MaterialTheme.typography.headlineSmall)
        Text(if (unread == 0) "没有待看的消息" else "还有 $unread 条消息没看")
        listOf(
            Brand.text("帮我看着啥") to onOpenKeywordRules,
            Brand.text("帮我盯着谁") to onOpenWatchRules,
            Brand.text("为小猫打开四扇门") to onOpenPermissions,
            Brand.text("猫仓库") to onOpenHistory,
            Brand.text("喊你的声音") to onOpenSound,
            "运行帮助" to onOpenDiagnostics,
            Brand.text("选一只小猫") to onOpenCatAppearance,
            "帮助与关于" to onOpenAbout,
        ).forEach { (title, onClick) -> TextButton(onClick = onClick) { Text(title) } }
    }
}
