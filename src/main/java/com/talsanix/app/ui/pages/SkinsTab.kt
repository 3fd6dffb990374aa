/*
 * Two skin tabs, each carrying the display label shown for it.
 */
package com.talsanix.app.ui.pages

internal enum class SkinsTab(val label: String) { MINE("My skin"), DISCOVER("Discover") }
