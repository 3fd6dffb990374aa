package com.talsanix.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.talsanix.app.state.AppController
import com.talsanix.core.content.ResourcePack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ResourcePacksPage(app: AppController) {
    val profile = app.activeProfile ?: run {
        NoActiveInstance(app); return
    }
    // The manager is fetched again only when the profile name changes, which restarts the producer
    // below.
    val manager = remember(profile.name) { app.services.resourcePackManager() }
    // Shows an empty list until the IO read finishes; a new manager cancels and reruns the load.
    val packs by produceState<List<ResourcePack>>(emptyList(), manager) {
        withContext(Dispatchers.IO) { manager.list() }.let { value = it }
    }
}
