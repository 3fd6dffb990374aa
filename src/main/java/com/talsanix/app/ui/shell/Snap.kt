/*
 * Drag-release outcomes: no snap, fill work area, or half.
 */
package com.talsanix.app.ui.shell

internal enum class Snap { NONE, MAXIMIZE, LEFT, RIGHT }
