package com.talsanix.app.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Frame
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window

/**
 * Window geometry + drag/snap/resize state machine for the undecorated window.
 * Maximizing is done by hand: the restore-bounds are saved here and the window is
 * sized to the work area.
 */
class WindowChrome(private val window: Window) {
    companion object {
        const val DEFAULT_W = 1280
        const val DEFAULT_H = 760
        // How far below the window's top the pointer holds it when a drag leaves the maximized state.
        private const val TITLE_GRAB = 16
        // Screen-edge band that means "snap".
        private const val EDGE = 2
    }

    /** Whether the window fills the work area or a half of it. */
    var maximized by mutableStateOf(false)
        /**
         * Only this class flips the flag, so it stays in step with restoreBounds.
         */
        private set

    // Bounds to return to when un-maximized; saved on maximize or snap from a free-floating state.
    private var restoreBounds: Rectangle? = null

    /**
     * Drags and resizes are measured from these fixed anchors, so pointer steps do not accumulate
     * error.
     */
    private var dragStartMouse = Point()
    private var dragStartWindow = Point()
    private var resizeStartMouse = Point()
    private var resizeStartBounds = Rectangle()

    /** The window's work area: the screen minus OS-reserved insets (the taskbar). */
    private fun workArea(): Rectangle {
        val gc = window.graphicsConfiguration
        // For example, a 1920x1080 screen at 0,0 with a 40 px bottom taskbar yields 0,0,1920,1040.
        // graphicsConfiguration picks the screen the window is on.
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
        val b = gc.bounds
        return Rectangle(b.x + insets.left, b.y + insets.top, b.width - insets.left - insets.right, b.height - insets.top - insets.bottom)
    }

    fun minimize() {
        (window as? Frame)?.extendedState = Frame.ICONIFIED
    }

    /** Toggle between the work area and the saved free-floating bounds. */
    fun toggleMaximize() = if (maximized) restore() else maximize()

    /** Fill the work area, saving the current bounds first if free-floating. */
    fun maximize() {
        // The guard keeps the pre-snap free bounds when maximizing from a half-snap, instead of
        // saving the half-window.
        if (!maximized) restoreBounds = window.bounds
        window.bounds = workArea()
        maximized = true
    }

    /** Return to the bounds saved before the last maximize, then clear maximized. */
    fun restore() {
        // The saved bounds are kept, not cleared. If none were ever saved, only the flag drops and
        // the size stays.
        restoreBounds?.let { window.bounds = it }
        maximized = false
    }

    /**
     * Fill the left or right half of the work area, flagged maximized. Shares the [restoreBounds]
     * bookkeeping with [maximize] so dragging the half-window away un-snaps to the pre-snap size.
     */
    private fun snapHalf(left: Boolean) {
        if (!maximized) restoreBounds = window.bounds
        val area = workArea()
        window.bounds = Rectangle(
            if (left) area.x else area.x + area.width / 2,
            area.y,
            area.width / 2,
            area.height,
        )
        maximized = true
    }

    // ── Drag-to-move + drag-to-screen-edge snap ────────────────────────────────────────────────
    // A drag from a maximized state restores the free-float size with the window held at the same
    // relative x under the cursor, so the window follows the mouse instead of jumping away.

    /** Anchor the drag: pointer position + window origin now. */
    fun beginDrag() {
        val mouse = MouseInfo.getPointerInfo().location
        if (maximized) {
            // Ratio comes from the maximized bounds before they change. For example, x=0, width
            // 1920 and pointer at 960 give 0.5. A 1280-wide restore then puts x at 960 - 640 =
            // 320, keeping the pointer mid-window.
            val ratio = (mouse.x - window.x).toDouble() / window.width
            val saved = restoreBounds ?: Rectangle(window.x, window.y, DEFAULT_W, DEFAULT_H)
            maximized = false
            val x = (mouse.x - saved.width * ratio).toInt()
            // Puts the pointer TITLE_GRAB px below the restored window's top edge, in the title
            // area.
            val y = mouse.y - TITLE_GRAB
            window.setBounds(x, y, saved.width, saved.height)
        }
        // Anchors are taken after any restore, so later deltas move the restored bounds, not the
        // maximized ones.
        dragStartMouse = mouse
        dragStartWindow = window.location
    }

    /** Move by the current mouse delta since [beginDrag]; never re-anchors. */
    fun drag() {
        val mouse = MouseInfo.getPointerInfo().location
        window.setLocation(
            dragStartWindow.x + mouse.x - dragStartMouse.x,
            dragStartWindow.y + mouse.y - dragStartMouse.y,
        )
    }

    /** Snap per where the pointer is on release: top→maximize, left/right→a work-area half. */
    fun endDrag() {
        val mouse = MouseInfo.getPointerInfo().location
        // Uses full screen bounds, not the work area, so an edge under a taskbar still snaps. Top
        // is tested first, so a top corner maximizes.
        val area = window.graphicsConfiguration.bounds
        val snap = when {
            mouse.y <= area.y + EDGE -> Snap.MAXIMIZE
            mouse.x <= area.x + EDGE -> Snap.LEFT
            // x + width is one past the last pixel, so this band covers the last two columns.
            mouse.x >= area.x + area.width - EDGE -> Snap.RIGHT
            else -> Snap.NONE
        }
        when (snap) {
            Snap.MAXIMIZE -> maximize()
            Snap.LEFT -> snapHalf(left = true)
            Snap.RIGHT -> snapHalf(left = false)
            Snap.NONE -> Unit
        }
    }

    // ── Edge/corner resize ─────────────────────────────────────────────────────────────────────

    fun beginResize() {
        resizeStartMouse = MouseInfo.getPointerInfo().location
        resizeStartBounds = window.bounds
    }

    /**
     * Grow/shrink from the captured bounds by the pointer's delta; [dx]/[dy] pick which edge
     * moves (1 right/bottom, -1 left/top, anything else leaves that axis alone).
     */
    fun resize(dx: Int, dy: Int) {
        val mouse = MouseInfo.getPointerInfo().location
        val s = resizeStartBounds
        val min = window.minimumSize
        var x = s.x
        var y = s.y
        var w = s.width
        var h = s.height
        val mx = mouse.x - resizeStartMouse.x
        val my = mouse.y - resizeStartMouse.y
        if (dx == 1) w = maxOf(min.width, s.width + mx)
        if (dx == -1) {
            w = maxOf(min.width, s.width - mx)
            // Moving the left edge keeps the right edge fixed. Start x=100, w=800, min 400,
            // pointer +500 gives w=max(400,300)=400 and x=500, so the right edge stays at 900.
            x = s.x + s.width - w
        }
        if (dy == 1) h = maxOf(min.height, s.height + my)
        if (dy == -1) {
            h = maxOf(min.height, s.height - my)
            // Same for the top edge: the bottom stays fixed while the height is clamped to the
            // minimum.
            y = s.y + s.height - h
        }
        window.setBounds(x, y, w, h)
    }
}
