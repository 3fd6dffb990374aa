/*
 * Reads the whitelist, operator and banned name lists for one server directory, one after another,
 * and returns them in that order as a triple.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.hosting.PlayerAdmin
import com.talsanix.core.hosting.PlayerList
import java.nio.file.Path

internal suspend fun playersPanelLists(
    dir: Path,
): Triple<List<String>, List<String>, List<String>> =
    Triple(
        PlayerAdmin.names(dir, PlayerList.WHITELIST),
        PlayerAdmin.names(dir, PlayerList.OPERATORS),
        PlayerAdmin.names(dir, PlayerList.BANNED),
    )
