package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.servers.ServerEntry

/** Opens the edit form on a blank entry for a new server. */
internal fun startNewServer(editing: MutableState<Pair<Int?, ServerEntry>?>) {
    // The null index makes Save call add rather than update.
    editing.value = null to ServerEntry("", "", null)
}

/** The "Add server" click: the form opens on a blank entry. */
internal fun addServerClick(editing: MutableState<Pair<Int?, ServerEntry>?>): () -> Unit = { startNewServer(editing) }
