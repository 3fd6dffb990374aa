package com.talsanix.app.ui.pages

import androidx.compose.runtime.ProduceStateScope
import com.talsanix.core.content.ModManager
import com.talsanix.core.model.VersionChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Build the Mods page data on IO. */
private suspend fun ProduceStateScope<ModsData>.produceMods(
    modManager: ModManager,
    active: VersionChoice?,
) {
    // Loading runs on the IO dispatcher so it never blocks the UI thread; value changes only once
    // loading finishes. Without a version there is nothing to check the mods against.
    value = withContext(Dispatchers.IO) {
        active?.let { ModsDataLoader(modManager, it)(this) } ?: ModsData(modManager.list(), emptyList())
    }
}
