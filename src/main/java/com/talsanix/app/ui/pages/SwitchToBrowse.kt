/*
 * Sets the shared tab state to BROWSE when invoked.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

private class SwitchToBrowse(
    private val tabState: MutableState<ContentTab>,
) : () -> Unit {
    override fun invoke() { tabState.value = ContentTab.BROWSE }
}
