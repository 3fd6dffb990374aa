/*
 * Drives Compose content without a window: an ImageComposeScene draws it, and its semantics tree
 * is read to find texts and controls. Coroutine work that the content dispatches is queued and
 * runs only inside render. So every query and action renders first, which runs pending effects and
 * settles the tree. click, type and drop act through semantics actions or the root drag-and-drop
 * node rather than pointer events. Each ends with another render, so its effects show before the
 * next query.
 */
package com.talsanix.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineDispatcher
import sun.misc.Unsafe
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetContext
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

/** [content] composed headless: what it shows, and its controls used by the text they show, as a person would. */
class TestScene(private val width: Int = 1400, private val height: Int = 1000, content: @Composable () -> Unit) : AutoCloseable {
    /** The content's effects wait here and run in [render], on the test's thread, as a window runs them on its one. */
    private val effects = ConcurrentLinkedQueue<Runnable>()
    /**
     * This dispatcher only queues and never runs anything on another thread, so the state the
     * content reads changes only while render drains the queue.
     */
    private val scene = ImageComposeScene(width, height, Density(1f), object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            effects += block
        }
    }, content)

    /** Draws a frame, always at time 0: animations stay where they start, which headless layout needs. */
    fun render(): org.jetbrains.skia.Image {
        // Drains until the queue is empty, including blocks queued by the blocks it runs, all on
        // the calling thread, and only then draws.
        while (true) effects.poll()?.run() ?: break
        return scene.render()
    }

    /** Every text shown, one entry per text. */
    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    /** One entry per clickable row or button and per text outside them: the texts it holds, joined by spaces. */
    fun rows(): List<String> {
        render()
        // Merged nodes fold a clickable's descendant texts into one entry, which unmerged nodes
        // keep apart; a node without text yields an empty string instead of being dropped.
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            .map { it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") }
    }

    /** Renders until [done] holds. */
    fun until(what: String, done: () -> Boolean) = Await.until(what, step = ::render, done = done)

    /** Clicks the control showing [label], in the row that shows [near] when given. */
    fun click(label: String, near: String? = null) {
        val nodes = nodes()
        // Uses the vertical center of the first node whose text equals near; first throws
        // NoSuchElementException when no node shows it.
        val row = near?.let { name -> nodes.first { it.text() == name }.boundsInRoot.center.y }
        var node: SemanticsNode? = nodes.firstOrNull {
            // A label counts as in that row when its center lies within ROW_SLACK of the row's
            // center: centers at 300 and 320 match, while 300 and 330 don't.
            it.text() == label && (row == null || abs(it.boundsInRoot.center.y - row) < ROW_SLACK)
        } ?: error("no $label in ${texts()}")
        // A text node itself usually has no click action, so the walk climbs to the nearest
        // ancestor that has one, such as the button that wraps it.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        // Fails when no ancestor has OnClick or its action is null; otherwise it invokes the
        // action directly.
        checkNotNull(node?.config?.get(SemanticsActions.OnClick)?.action) { "$label can't be clicked" }()
        render()
    }

    /** Types [text] into the first text field. */
    fun type(text: String) {
        // Takes the first node in tree order that accepts SetText; setting text replaces the
        // field's content rather than appending to it.
        val field = nodes().first { SemanticsActions.SetText in it.config }
        checkNotNull(field.config[SemanticsActions.SetText].action)(AnnotatedString(text))
        render()
    }

    /**
     * Drops [files] on the middle of the content, handing the scene what a window's AWT drop target hands it when a
     * file manager drops them. A headless JVM has no drop target of its own, so its context is made without one.
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun drop(files: List<File>) {
        render()
        // Gets the Unsafe singleton by reflection so that a Target can be allocated without
        // running DropTarget's constructor, which a headless JVM rejects.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val context = (unsafe.allocateInstance(Target::class.java) as Target).context()
        // Source and target actions are both copy; the AWT point stays at the origin because the
        // Compose event carries its own position.
        val native = object : DropTargetDropEvent(context, Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            override fun getTransferable() = object : Transferable {
                override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
                override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
                override fun getTransferData(flavor: DataFlavor) = files
            }
        }
        // The constructor is made accessible by reflection and given the copy action, the AWT
        // event and the scene's center packed into a Long.
        val event = DragAndDropEvent::class.java.getDeclaredConstructor(DragAndDropTransferAction::class.java, Any::class.java, Long::class.java)
            .apply { isAccessible = true }
            .newInstance(DragAndDropTransferAction.Copy, native, Offset(width / 2f, height / 2f).packedValue)
        // The root drag-and-drop node belongs to the inner ComposeScene, which is read from
        // ImageComposeScene's private scene field.
        val root = (ImageComposeScene::class.java.getDeclaredField("scene").apply { isAccessible = true }.get(scene) as ComposeScene).rootDragAndDropNode
        // The root's callbacks are called in the order a real drag makes them: accept, start,
        // enter, move, drop, end. A root that refuses the transfer or the drop fails the test.
        check(root.acceptDragAndDropTransfer(event)) { "nothing takes a drop" }
        root.onStarted(event)
        root.onEntered(event)
        root.onMoved(event)
        check(root.onDrop(event)) { "the drop wasn't taken" }
        root.onEnded(event)
        render()
    }

    override fun close() = scene.close()

    private fun nodes(): List<SemanticsNode> {
        render()
        // Unmerged, so a button and the text inside it are separate nodes.
        return scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
    }

    /**
     * Depth-first with the parent before its children: this is the order in which first and
     * firstOrNull search in click and type.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    /**
     * Joins the node's text parts without a separator; the result is null when the node has no
     * Text property, so texts skips such nodes.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** Only makes a drop context: a headless JVM can't construct a drop target. */
    private class Target : DropTarget() {
        fun context(): DropTargetContext = createDropTargetContext()
    }

    private companion object {
        /**
         * Pixels; the scene draws at density 1, so this equals dp.
         */
        const val ROW_SLACK = 24f
    }
}
