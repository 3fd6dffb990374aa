package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.talsanix.core.servers.ServerEntry
import java.nio.file.Files

/** Adds the server to the favourites if it is not one yet, or removes it otherwise, then saves the set. */
internal fun RowScope.toggleFavorite(
    favorite: Boolean,
    server: ServerEntry,
    favorites: MutableState<Set<String>>,
): () -> Unit =
    {
        favorites.value = if (favorite) favorites.value - server.address else favorites.value + server.address
        runCatching {
            // Any I/O failure is swallowed, so the toggled set stays in memory but may not be
            // saved.
            Files.createDirectories(favoritesFile.parent)
            Files.write(favoritesFile, favorites.value.toList())
        }
    }
