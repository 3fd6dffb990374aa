/*
 * Change handler that writes the given megabyte value straight into the memory state, with no
 * clamping.
 */
package com.talsanix.app.ui

import androidx.compose.runtime.MutableState

internal class MemoryChangeHandler(private val memory: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(megabytes: Int) {
        memory.value = megabytes
    }
}
