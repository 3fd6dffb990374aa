/*
 * Maps an installed file to its title as a reusable function object.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.modrinth.InstalledFile

internal object InstalledTitle : (InstalledFile) -> CharSequence {
    override fun invoke(file: InstalledFile): CharSequence = file.title
}
