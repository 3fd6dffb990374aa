package com.talsanix.app.ui.shell

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.awt.Cursor

/** Drag to move the window, and double-click to toggle maximize. */
fun Modifier.windowDrag(chrome: WindowChrome): Modifier =
    this.pointerInput(chrome) {
        detectTapGestures(onDoubleTap = { chrome.toggleMaximize() })
    }.pointerInput(chrome) {
        // The drag amount is ignored and chrome.drag() gets no delta. Consuming the change stops
        // other pointer handlers from also reacting to it.
        detectDragGestures(
            onDragStart = { chrome.beginDrag() },
            onDragEnd = { chrome.endDrag() },
            onDrag = { change, _ -> change.consume(); chrome.drag() },
        )
    }

/**
 * Invisible hit areas around the window that resize it: every edge plus every
 * corner. Maximized windows can't be resized.
 */
@Composable
fun BoxScope.ResizeFrame(chrome: WindowChrome) {
    // Returning before any handle is composed leaves a maximized window with no resize hit areas
    // and no resize cursors.
    if (chrome.maximized) return
    val edge = 6.dp      // thickness of an edge handle
    // Twice the edge thickness, so each corner covers the square where two edges meet and also
    // reaches further along both edges.
    val corner = 12.dp   // side of a corner handle

    // Edges first, then the corners on top (so a corner press wins over the edges
    // it overlaps).
    ResizeFrameHandle(chrome, Alignment.CenterStart, Modifier.width(edge).fillMaxHeight(), Cursor.W_RESIZE_CURSOR, dx = -1, dy = 0)
    ResizeFrameHandle(chrome, Alignment.CenterEnd, Modifier.width(edge).fillMaxHeight(), Cursor.E_RESIZE_CURSOR, dx = 1, dy = 0)
    ResizeFrameHandle(chrome, Alignment.TopCenter, Modifier.height(edge).fillMaxWidth(), Cursor.N_RESIZE_CURSOR, dx = 0, dy = -1)
    ResizeFrameHandle(chrome, Alignment.BottomCenter, Modifier.height(edge).fillMaxWidth(), Cursor.S_RESIZE_CURSOR, dx = 0, dy = 1)

    ResizeFrameHandle(chrome, Alignment.TopStart, Modifier.size(corner), Cursor.NW_RESIZE_CURSOR, dx = -1, dy = -1)
    ResizeFrameHandle(chrome, Alignment.TopEnd, Modifier.size(corner), Cursor.NE_RESIZE_CURSOR, dx = 1, dy = -1)
    ResizeFrameHandle(chrome, Alignment.BottomStart, Modifier.size(corner), Cursor.SW_RESIZE_CURSOR, dx = -1, dy = 1)
    ResizeFrameHandle(chrome, Alignment.BottomEnd, Modifier.size(corner), Cursor.SE_RESIZE_CURSOR, dx = 1, dy = 1)
}

/** One transparent resize hit-area, sized and cursored by the caller. */
@Composable
private fun BoxScope.ResizeFrameHandle(
    chrome: WindowChrome,
    alignment: Alignment,
    modifier: Modifier,
    cursor: Int,
    dx: Int,
    dy: Int,
) {
    Box(
        modifier
            .align(alignment)
            .pointerHoverIcon(PointerIcon(Cursor(cursor)))
            .pointerInput(dx, dy) {
                // dx and dy give the edge being dragged: -1 is left or top, 1 is right or bottom,
                // and 0 leaves that axis alone.
                detectDragGestures(
                    onDragStart = { chrome.beginResize() },
                    onDrag = { change, _ -> change.consume(); chrome.resize(dx, dy) },
                )
            },
    )
}
