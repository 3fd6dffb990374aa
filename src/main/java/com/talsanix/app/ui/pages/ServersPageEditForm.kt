/*
 * Shows an inline form that adds a server to a ServerList or updates one, then closes itself. The
 * caller passes the entry being edited as a pair of index and entry, and the form reports back
 * through three callbacks: a message, a new editing value, and a reload. Name and address are held
 * as local Compose state until Save is clicked.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.core.servers.ServerEntry
import com.talsanix.core.servers.ServerList

/**
 * Inline form for adding or editing one server. Saving writes straight to Minecraft's own
 * server list, so the change also shows in the game's Multiplayer menu.
 */
@Composable
internal fun ColumnScope.EditForm(
    list: ServerList,
    editing: Pair<Int?, ServerEntry>?,
    onMessage: (Pair<String, Boolean>?) -> Unit,
    onEditing: (Pair<Int?, ServerEntry>?) -> Unit,
    onReload: () -> Unit,
) {
    // A null index means Save adds a new entry. Otherwise Save updates the entry at that index,
    // and a null editing falls back to a blank entry.
    val index = editing?.first
    val initial = editing?.second ?: ServerEntry("", "", null)
    // remember has no key, so the fields are seeded only on first composition and a later editing
    // value does not reset them.
    var name by remember { mutableStateOf(initial.name) }
    var address by remember { mutableStateOf(initial.address) }

    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
        AdTextField(name, { name = it }, "Name", modifier = Modifier.weight(1f))
        AdTextField(address, { address = it }, "Address (host or host:port)", modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
        AdButton(
            "Save",
            onClick = {
                val result = runCatching {
                    // A blank name makes the label equal to the address.
                    val label = name.ifBlank { address }
                    // Any exception from add or update is caught here rather than propagating out
                    // of the click.
                    if (index == null) list.add(label, address) else list.update(index, label, address)
                }
                onMessage(result.exceptionOrNull()?.let {
                    "Couldn't save the server list: ${it.message}. Close Minecraft and try again." to true
                })
                onEditing(null)
                onReload()
            },
            style = ButtonStyle.PRIMARY,
            enabled = address.isNotBlank(),
            compact = true,
        )
        // Cancel only closes the form and writes nothing to the list.
        AdButton("Cancel", onClick = { onEditing(null) }, style = ButtonStyle.GHOST, compact = true)
    }
    Text(
        "Saved to Minecraft's own server list, so it also shows in the game's Multiplayer menu.",
        style = AdType.secondary,
    )
}
