package com.elnerix.app

import android.app.Activity
import android.os.Looper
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

/** Advance Robolectric's paused main looper (and so Choreographer frames) by [ms]. */
fun idle(ms: Long = 1000) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat((ms / 16).toInt().coerceAtLeast(1)) { looper.idleFor(Duration.ofMillis(16)) }
}

/** Idles the main looper until [check] holds, letting background threads run in between. */
fun waitUntil(timeoutMs: Long = 10_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
        idle(16)
        Thread.sleep(10)
    }
}

fun semanticsNodes(activity: Activity): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
    fun roots(v: View) {
        if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) roots(v.getChildAt(i))
    }
    roots(activity.window.decorView)
    return out
}

fun texts(activity: Activity): List<String> =
    semanticsNodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

/** Click the nearest clickable ancestor of the node showing [text]. */
fun clickText(activity: Activity, text: String) {
    var n: SemanticsNode? = semanticsNodes(activity).first { node ->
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
    val field = semanticsNodes(activity).first { node ->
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
