/*
 * Reports download byte counts as progress: a formatted message plus done/total, or a null
 * fraction when total isn't positive.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.Progress

internal class InstallPlanReporter(private val progress: Progress) : (Long, Long) -> Unit {
    override fun invoke(done: Long, total: Long) {
        progress.report(
            "Downloading mods · ${formatBytes(done)} of ${formatBytes(total)}",
            if (total > 0) done.toFloat() / total else null
        )
    }
}
