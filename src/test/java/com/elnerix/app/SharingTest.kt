/*
 * Runs the sharing client code against a `ShareStubServer` that each test instance starts on its
 * own and `stop` shuts down. `HealthReporter`, `ShareRemote` and `ShareTransport` are built here
 * around the container's credential, settings and DAO objects, so their effects can be read back
 * both from the stub and from the app's database. One test checks the health report before and
 * after enrolment, then checks that the self-check worker still succeeds when its own report
 * fails. The other tests cover enrolment, inbox paging with duplicate records, preference sync,
 * the sharing switch, and refusal to send without a validly signed policy.
 */
package com.elnerix.app

import android.content.ComponentName
import android.provider.Settings
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.elnerix.app.capture.RadarNotificationListenerService
import com.elnerix.app.maintenance.SelfCheckWorker
import com.elnerix.app.sharing.ShareRecordJson
import com.elnerix.app.sharing.ShareRemote
import com.elnerix.app.sharing.ShareTransport
import com.elnerix.app.watchdog.HealthReporter
import stubs.ShareStubServer
import com.elnerix.core.model.CapturedMessage
import com.elnerix.core.sharing.PolicyResult
import com.elnerix.core.sharing.ShareCategory
import com.elnerix.core.sharing.ShareRecord
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J17 self-check and its health report, J18 sharing, against the stand-in share server. */
@RunWith(RobolectricTestRunner::class)
class SharingTest {
    @get:Rule val fresh = FreshProcess()
    /**
     * A getter rather than a stored value, so each access returns the Application that Robolectric
     * made for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ElneRixApp
    private val container get() = app.container
    /**
     * JUnit makes a new `SharingTest` for each test method, so every test gets a fresh stub with
     * empty report and device lists.
     */
    private val stub = ShareStubServer(0, 2)
    private val transport = ShareTransport(stub.url())

    @After fun stop() = stub.stop()

    /**
     * The tests poll this through `waitUntil` rather than reading it once, because the diagnostic
     * entries they look for are expected to appear only after the calls under test have returned.
     */
    private fun diagnostics() = runBlocking { container.database.diagnosticDao().recent(100) }

    @Test
    fun healthReportReachesTheServerAndSelfCheckSurvivesNone() {
        // The reporter is given the test's transport, not the app's, so its reports reach the
        // stub, while the credentials and settings are the container's shared ones.
        val reporter = HealthReporter(app, transport, container.shareCredentials, container.settingsStore, container.diagnostics, app.processStartMs)
        // A device that never enrolled reports without a token.
        assertTrue(runBlocking { reporter.report(listenerConnected = true, needsAttention = false) })
        // `single()` also checks that exactly one report has arrived so far.
        assertFalse(stub.healthReports().single().containsKey("token"))
        waitUntil { diagnostics().any { it.category == "HEALTH_REPORT" && it.message == "健康上报成功" } }

        val remote = ShareRemote(transport, container.shareCredentials, container.shareSettings, container.database.shareInboxDao())
        // Enrolment stores the token in `container.shareCredentials`, the same object the reporter
        // holds, which is why the next report carries it.
        val token = runBlocking { remote.ensureEnrolled() }
        assertNotNull(token)
        assertTrue(runBlocking { reporter.report(listenerConnected = false, needsAttention = true) })
        val report = stub.healthReports().last()
        assertEquals(token, report["token"])
        assertEquals(true, report["needsAttention"])

        // The app's own transport points at a port where nothing listens.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, RadarNotificationListenerService::class.java).flattenToString())
        val work = OneTimeWorkRequestBuilder<SelfCheckWorker>().build()
        // The listener setting written just above makes the app see its own notification listener
        // as enabled. The worker is expected to finish as `SUCCEEDED` even though its health
        // report then fails and is logged.
        WorkManager.getInstance(app).enqueue(work).result.get()
        waitUntil { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state)
        waitUntil { diagnostics().any { it.message.startsWith("健康上报失败") } }
        assertTrue(diagnostics().any { it.category == "RECOVERY" })
        // The self-check the app scheduled at start may have run too.
        assertTrue(container.settingsStore.selfCheckDisconnectStreak >= 1)
    }

    @Test
    fun enrolmentOnceAndInboxPagesThroughOtherDevicesRecords() = runBlocking {
        // A second device joins straight through the transport, and its token is used for the
        // upload so the app's own enrolment later sees these records as coming from another
        // device.
        val other = JSONObject((transport.joinDevice() as ShareTransport.Result.Ok).body).getString("token")
        // Three well-formed records follow one entry with no payload. The stub answers with one
        // status per record, in upload order.
        val records = (1..3).map { i ->
            JSONObject().put("recordId", "r$i").put("payload", JSONObject(ShareRecordJson.encode(record("r$i"))))
        } + JSONObject().put("recordId", "bad")
        val upload = transport.uploadBatch(JSONObject().put("records", org.json.JSONArray(records)).toString(), other)
        val results = JSONObject((upload as ShareTransport.Result.Ok).body).getJSONArray("results")
        assertEquals(listOf("ok", "ok", "ok", "rejected"), (0 until results.length()).map { results.getJSONObject(it).getString("status") })

        val remote = ShareRemote(transport, container.shareCredentials, container.shareSettings, container.database.shareInboxDao())
        val token = remote.ensureEnrolled()
        // A second call returns the stored token instead of enrolling again.
        assertEquals(token, remote.ensureEnrolled())
        assertTrue(remote.fetchInbox())
        assertTrue(remote.fetchInbox()) // the same records again are kept once
        // The inbox is read with raw SQL ordered by `remoteId`, which keeps the expected list
        // stable. Three rows after two fetches show that the repeated records were not stored
        // twice, and that the rejected entry was never stored.
        val stored = container.database.openHelper.readableDatabase.query("SELECT remoteId, title FROM share_inbox ORDER BY remoteId").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList()
        }
        assertEquals(listOf("r1" to "招聘 r1", "r2" to "招聘 r2", "r3" to "招聘 r3"), stored)

        remote.syncPreferences()
        // After the sync, the stub's entry for this device holds the names of
        // `ShareCategory.DECLARED` in the same order.
        assertEquals(ShareCategory.DECLARED.map { it.name }, stub.device(token!!)["categories"])
    }

    @Test
    fun sharingOffQueuesNothingAndSendingNeedsASignedPolicy() = runBlocking {
        val message = CapturedMessage(sourcePackage = "com.tencent.mm", sourceAppName = "微信", notificationKey = "k",
            deviceReceivedAt = 1, rawText = "招聘司机", body = "招聘司机")
        // The same message is captured once with sharing off and once with it on, and the outbox
        // still holds no rows afterwards.
        container.shareRepository.onMessageCaptured(message)
        container.shareSettings.enabled = true
        container.shareRepository.onMessageCaptured(message)
        assertEquals(0, container.database.shareOutboxDao().count())

        // With no policy applied, the sender sends nothing, returns false and logs the pause
        // message checked next.
        assertFalse(container.shareSender.sendDueBatch())
        waitUntil { diagnostics().any { it.message == "无有效策略，暂停发送" } }
        val served = (transport.fetchPolicy() as ShareTransport.Result.Ok).body
        // The stub's envelope fails the signature check, so `applyEnvelope` returns `Rejected`
        // with a reason string rather than installing the policy.
        assertEquals(PolicyResult.Rejected("签名无效"), container.sharePolicyManager.applyEnvelope(served))
    }

    /**
     * Expiry is set 86,400,000 ms, one day, after now. The title pattern is what the inbox check
     * above expects, for example "招聘 r1" for id "r1".
     */
    private fun record(id: String) = ShareRecord(id, ShareCategory.RECRUITMENT, "招聘 $id", "本地", null, "招聘司机 $id",
        "13800138000", null, 1, System.currentTimeMillis() + 86_400_000L, 1)
}
