package com.elnerix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.elnerix.app.ui.ElneRixTheme
import com.elnerix.app.ui.RunningState
import com.elnerix.app.ui.cat.CatController
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ElneRixTheme { AppNav() } }
        // 收到收起请求时清除请求并将应用退到后台
        lifecycleScope.launch {
            // The request is reset to 0 before collapsing, so a later collection that sees the
            // current value does not collapse again.
            RunningState.collapseRequest.collect { token ->
                if (token > 0L) {
                    RunningState.collapseRequest.value = 0L
                    moveTaskToBack(true)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This flag is true only between onResume and onPause.
        RunningState.settingsForeground.value = true
        // 回到前台时按已保存的开关恢复悬浮猫
        CatController.restoreIfEnabled(this)
    }

    override fun onPause() {
        super.onPause()
        RunningState.settingsForeground.value = false
    }
}
