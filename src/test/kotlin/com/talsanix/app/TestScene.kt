package com.talsanix.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

/** [content] composed headless: what it shows, and its controls used by the text they show, as a person would. */
class TestScene(width: Int = 1400, height: Int = 1000, content: @Composable () -> Unit) : AutoCloseable {
    /** The content's effects wait here and run in [render], on the test's thread, as a window runs them on its one. */
    private val effects = ConcurrentLinkedQueue<Runnable>()
    private val scene = ImageComposeScene(width, height, Density(1f), object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            effects += block
        }
    }, content)

    /** Draws a frame, always at time 0: animations stay where they start, which headless layout needs. */
    fun render(): org.jetbrains.skia.Image {
        while (true) effects.poll()?.run() ?: break
        return scene.render()
    }

    /** Every text shown, one entry per text. */
    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    /** One entry per clickable row or button and per text outside them: the texts it holds, joined by spaces. */
    fun rows(): List<String> {
        render()
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            .map { it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") }
    }

    /** Renders until [done] holds. */
    fun until(what: String, done: () -> Boolean) = Await.until(what, step = ::render, done = done)

    /** Clicks the control showing [label], in the row that shows [near] when given. */
    fun click(label: String, near: String? = null) {
        val nodes = nodes()
        val row = near?.let { name -> nodes.first { it.text() == name }.boundsInRoot.center.y }
        var node: SemanticsNode? = nodes.firstOrNull {
            it.text() == label && (row == null || abs(it.boundsInRoot.center.y - row) < ROW_SLACK)
        } ?: error("no $label in ${texts()}")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node?.config?.get(SemanticsActions.OnClick)?.action) { "$label can't be clicked" }()
        render()
    }

    /** Types [text] into the first text field. */
    fun type(text: String) {
        val field = nodes().first { SemanticsActions.SetText in it.config }
        checkNotNull(field.config[SemanticsActions.SetText].action)(AnnotatedString(text))
        render()
    }

    override fun close() = scene.close()

    private fun nodes(): List<SemanticsNode> {
        render()
        return scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    private companion object {
        const val ROW_SLACK = 24f
    }
}
