/*
 * Builds the app's long-lived objects by hand as properties, which initialize in declaration
 * order, so each dependency is declared above its users. The init block comes after all of them
 * and starts the background work: it restores the paused flag, starts the processor on the shared
 * IO scope, records a boot event, schedules the self-check, starts the watchdog, cancels queued
 * share uploads and launches the material backfill.
 */
package com.elnerix.app.di

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.elnerix.app.SettingsStore
import com.elnerix.app.alerts.AlertCoordinator
import com.elnerix.app.diagnostics.Diagnostics
import com.elnerix.app.maintenance.SelfCheckWorker
import com.elnerix.app.pipeline.NotificationProcessor
import com.elnerix.app.sharing.ShareCredentials
import com.elnerix.app.sharing.SharePolicyManager
import com.elnerix.app.sharing.ShareRemote
import com.elnerix.app.sharing.ShareRepository
import com.elnerix.app.sharing.ShareSender
import com.elnerix.app.sharing.ShareSettings
import com.elnerix.app.sharing.ShareTransport
import com.elnerix.app.sharing.ShareUploadWorker
import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.linkMaterial
import com.elnerix.app.ui.RunningState
import com.elnerix.app.ui.card.FloatingCardWindow
import com.elnerix.app.watchdog.WatchdogService
import com.elnerix.core.time.Clock
import com.elnerix.core.time.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 手动依赖容器；持有应用级单例与服务。 */
class AppContainer(private val app: Application) {

    /**
     * SupervisorJob keeps one failed child coroutine, such as the backfill, from cancelling the
     * other jobs on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val clock: Clock = SystemClock()
    val settingsStore = SettingsStore(app)
    val database: AppDatabase = Room.databaseBuilder(app, AppDatabase::class.java, AppDatabase.NAME)
        .addMigrations(
            AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3,
            AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5,
            AppDatabase.MIGRATION_5_6, AppDatabase.MIGRATION_6_7,
        )
        .build()
    /**
     * Created before the sharing and processing objects because several of them take it as a
     * constructor argument.
     */
    val diagnostics = Diagnostics(database.diagnosticDao(), scope)

    // 分享层
    val shareSettings = ShareSettings(app)
    // The backend address is a setting, so a run on another machine can point it there.
    val shareTransport = ShareTransport(System.getProperty("elnerix.shareUrl", "https://share-api.example"))
    val sharePolicyManager = SharePolicyManager(clock, SHARING_CLIENT_VERSION, shareTransport)
    val shareRepository = ShareRepository(database, shareSettings, sharePolicyManager, clock)
    val shareCredentials = ShareCredentials(app)
    val shareSender = ShareSender(
        database, shareSettings, sharePolicyManager, shareTransport, shareCredentials, clock, diagnostics,
    )
    val shareRemote = ShareRemote(shareTransport, shareCredentials, shareSettings, database.shareInboxDao())

    val alertCoordinator = AlertCoordinator(app)
    val floatingCard = FloatingCardWindow(app)
    val contentIntents = ContentIntentRegistry()
    val processor = NotificationProcessor(
        app, database, diagnostics, clock, alertCoordinator, floatingCard, contentIntents, shareRepository,
    )

    init {
        // The stored paused flag is copied into the shared state before processor.start, so it
        // already holds the saved value when processing begins.
        RunningState.paused.value = settingsStore.paused
        processor.start(scope)
        diagnostics.record("BOOT", "应用启动")
        scheduleSelfCheck()
        WatchdogService.start(app)
        // Runs on every start, so share upload work left queued by an earlier run does not stay
        // scheduled.
        cancelShareWork()
        backfillMaterials()
    }

    private fun scheduleSelfCheck() {
        runCatching {
            // Fifteen minutes is the shortest repeat interval WorkManager allows for periodic
            // work.
            val work = PeriodicWorkRequestBuilder<SelfCheckWorker>(15, TimeUnit.MINUTES).build()
            // KEEP leaves an already enqueued self-check as it is, so repeated launches do not
            // reset its schedule; runCatching swallows any failure, such as WorkManager being
            // unavailable.
            WorkManager.getInstance(app).enqueueUniquePeriodicWork(
                SelfCheckWorker.PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, work,
            )
        }
    }

    /** 取消可能已入队的上传任务。 */
    private fun cancelShareWork() {
        runCatching {
            WorkManager.getInstance(app).cancelUniqueWork(ShareUploadWorker.PERIODIC_NAME)
        }
    }

    /** 回填历史消息的资料关联。分批处理，单次失败不重试——下次启动自然重试。 */
    private fun backfillMaterials() {
        scope.launch {
            try {
                // Paging cursor that starts at 0 and moves to the last id of each batch, so each
                // query resumes after the rows already handled; a batch ending at id 340 makes the
                // next call start after 340, and an empty batch ends the loop.
                var afterId = 0L
                while (true) {
                    val batch = database.messageDao().unlinkedBatch(afterId)
                    if (batch.isEmpty()) break
                    batch.forEach { database.linkMaterial(it.id) }
                    afterId = batch.last().id
                }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine ends as cancelled instead of being logged as a
                // backfill failure.
                throw e
            } catch (e: Exception) {
                // Any other error ends this run's backfill, and rows not yet reached stay
                // unlinked.
                diagnostics.record("BACKFILL", "资料回填失败，等待下次启动重试: ${e.message}")
            }
        }
    }

    companion object {
        const val SHARING_CLIENT_VERSION = 1
    }
}
