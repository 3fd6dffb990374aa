package com.talsanix.app.ui.pages

/**
 * Unlike the sibling enums, this has no label property; WORLDS is ordinal zero.
 */
internal enum class WorldsTab { WORLDS, BACKUPS }
