/*
 * Records the offline-understood checkbox value exactly as given, replacing the previous value.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class SetupOfflineUnderstoodSetter(
    private val offlineUnderstoodState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(understood: Boolean) {
        offlineUnderstoodState.value = understood
    }

}
