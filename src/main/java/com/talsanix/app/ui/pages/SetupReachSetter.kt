/*
 * Stores the chosen reach option, replacing whatever option was chosen before.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState

internal class SetupReachSetter(
    private val reachState: MutableState<Reach>,
) : (Reach) -> Unit {
    override fun invoke(reach: Reach) {
        reachState.value = reach
    }

}
