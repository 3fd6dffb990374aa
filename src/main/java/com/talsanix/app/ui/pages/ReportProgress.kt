package com.talsanix.app.ui.pages

import com.talsanix.app.state.Progress

/** Routes installer messages to the task's progress. */
internal class ReportProgress(private val p: Progress) : (String) -> Unit {
    override fun invoke(message: String) {
        // Text only; the second report argument is always null.
        p.report(message, null)
    }
}
