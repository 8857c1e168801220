package com.elnerix.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import com.elnerix.app.ui.RunningState
import com.elnerix.app.ui.cat.CatController
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Launches MainActivity as the host does. Robolectric makes a new Application for each test, while
 * AndroidViewModelFactory keeps the first one in a static, so that cache is dropped first.
 */
fun launchMain(): ComponentActivity {
    forgetViewModelFactory()
    resumeComposeDispatcher()
    // Activities of earlier tests would still collect the process-wide RunningState flows.
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    launched += controller
    return controller.get().also { idle() }
}

private val launched = mutableListOf<ActivityController<MainActivity>>()

/**
 * Compose's process-wide main dispatcher believes a dispatch is still queued when Robolectric
 * cleared the looper between tests with one pending, and then never runs again: run it anew.
 */
private fun resumeComposeDispatcher() {
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui)
    Handler(Looper.getMainLooper()).post(callback as Runnable)
    ui.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
}

private fun forgetViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/**
 * Robolectric starts a new Application for each test but keeps the process's statics. After each
 * test this drops what the libraries cache from the old one (WorkManager's instance, the first
 * Application in AndroidViewModelFactory, the listener setting in NotificationManagerCompat) and
 * puts RunningState back as a new process has it.
 */
class FreshProcess : TestWatcher() {
    override fun finished(description: Description) {
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        forgetViewModelFactory()
        // NotificationManagerCompat keeps the last listener setting it read, and a new test's unset
        // setting does not replace it.
        NotificationManagerCompat::class.java.getDeclaredField("sEnabledNotificationListeners")
            .apply { isAccessible = true }.set(null, null)
        NotificationManagerCompat::class.java.getDeclaredField("sEnabledNotificationListenerPackages")
            .apply { isAccessible = true }.set(null, HashSet<String>())
        CatController.running.value = false
        RunningState.catVisible.value = false
        RunningState.listenerConnected.value = false
        RunningState.collapseRequest.value = 0L
        RunningState.lastAlertResult.value = null
        RunningState.lastMatchedAlertAt.value = 0L
        RunningState.paused.value = false
        RunningState.settingsForeground.value = false
    }
}

/** Advance Robolectric's paused main looper (and so Choreographer frames) by [ms]. */
fun idle(ms: Long = 1000) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat((ms / 16).toInt().coerceAtLeast(1)) { looper.idleFor(Duration.ofMillis(16)) }
}

/** Idles the main looper until [check] holds, letting background threads run in between. */
fun waitUntil(timeoutMs: Long = 10_000, what: () -> Any? = { null }, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms: ${what()}" }
        idle(16)
        Thread.sleep(10)
    }
}

fun semanticsNodes(activity: Activity): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
    fun roots(v: View) {
        if (v is ViewRootForTest && v.view.context.activity() === activity) walk(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) roots(v.getChildAt(i))
    }
    // The activity's own window and its dialogs, not those of earlier tests' activities.
    Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.forEach(::roots)
    return out
}

private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

fun texts(activity: Activity): List<String> =
    semanticsNodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

/** Click the nearest clickable ancestor of the node showing [text]; the topmost window wins. */
fun clickText(activity: Activity, text: String) {
    var n: SemanticsNode? = semanticsNodes(activity).last { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    }
    while (n != null) {
        val action = n.config.getOrNull(SemanticsActions.OnClick)
        if (action != null) { action.action!!.invoke(); idle(); return }
        n = n.parent
    }
    error("no clickable ancestor for '$text'")
}

/** Types into the text field whose label or current text is [label]. */
fun typeInto(activity: Activity, label: String, value: String) {
    val field = semanticsNodes(activity).last { node ->
        node.config.getOrNull(SemanticsActions.SetText) != null &&
            node.findText(label)
    }
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    idle()
}

private fun SemanticsNode.findText(label: String): Boolean =
    config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
        config.getOrNull(SemanticsProperties.EditableText)?.text == label ||
        children.any { it.findText(label) }

/** The 是／否 shown right after a status label. */
fun statusOf(activity: Activity, label: String): String = texts(activity).let { it[it.indexOf(label) + 1] }
