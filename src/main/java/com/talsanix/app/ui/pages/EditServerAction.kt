package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.servers.ServerEntry

/** Marks this entry as the one being edited. */
internal fun editServer(
    index: Int,
    server: ServerEntry,
    editing: MutableState<Pair<Int?, ServerEntry>?>,
): () -> Unit =
    { editing.value = index to server }
