/*
 * Records the version-understood checkbox value as given, overwriting the previous one.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class VersionUnderstoodSetter(
    private val versionUnderstoodState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(understood: Boolean) {
        versionUnderstoodState.value = understood
    }

}
