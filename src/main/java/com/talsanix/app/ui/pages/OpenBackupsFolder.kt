/*
 * Opens the launcher's backups directory with openFolder; openBackupsFolder invokes it directly.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.AppPaths

internal object OpenBackupsFolder : () -> Unit {
    override fun invoke() {
        openFolder(AppPaths.backupsDir)
    }
}

internal fun openBackupsFolder() = OpenBackupsFolder()
