package com.elnerix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnerix.app.SettingsStore
import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.MaterialEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Card body offering a manual clean-up of expired materials.
internal class CategoriesScreenContent(
    private val scope: CoroutineScope,
    private val database: AppDatabase,
    private val settings: SettingsStore,
    private val context: Context,
    private val loadJob: MutableState<Job?>,
    private val selected: MutableState<String>,
    private val summaries: MutableState<List<MaterialEntity?>?>,
    private val hasMore: MutableState<Boolean?>,
    private val spaceMsg: MutableState<String?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The text states the rule: only expired materials are cleaned, and materials kept forever
        // are skipped.
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                "立即清理已过期的资料。一直保留的资料不参与清理。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // Keyed only on scope, database, settings and context. The other holders are
            // MutableState, so each launch reads their current values without being keys.
            val onClick = remember<() -> Unit>(this@CategoriesScreenContent.scope, this@CategoriesScreenContent.database, this@CategoriesScreenContent.settings, this@CategoriesScreenContent.context) {
                {
                    // Each tap starts a separate coroutine in scope, so the click handler returns
                    // at once and the clean-up runs apart from composition.
                    this@CategoriesScreenContent.scope.launch(
                        block = CategoriesScreenOnClickBlock(
                            this@CategoriesScreenContent.database,
                            this@CategoriesScreenContent.settings,
                            this@CategoriesScreenContent.context,
                            this@CategoriesScreenContent.scope,
                            this@CategoriesScreenContent.loadJob,
                            this@CategoriesScreenContent.selected,
                            this@CategoriesScreenContent.summaries,
                            this@CategoriesScreenContent.hasMore,
                            this@CategoriesScreenContent.spaceMsg
                        )
                    )
                }
            }
            OutlinedButton(onClick = onClick) {
                Text("立即清理")
            }
        }
    }

}
