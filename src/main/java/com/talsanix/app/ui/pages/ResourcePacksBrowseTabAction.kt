/*
 * A function object that switches the shared tab state to the browse tab when invoked.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

private class ResourcePacksBrowseTabAction(private val tabState: MutableState<ContentTab>) : () -> Unit {
    override fun invoke() {
        tabState.value = ContentTab.BROWSE
    }
}
