/*
 * Builds a Shot for each screenshot file in every distinct instance's screenshots folder,
 * recording path, instance name, modification time in milliseconds and size in bytes; a missing
 * folder contributes nothing.
 */
package com.talsanix.app.ui.pages

import com.talsanix.app.state.AppController
import java.nio.file.Files
import java.nio.file.Path

internal suspend fun loadShots(app: AppController): List<Shot> {
    // Instances sharing one game directory are scanned only once.
    val instances = app.instances.instances.distinctBy { Path.of(it.gameDir).normalize() }
    return instances.flatMap { instance ->
        val dir = Path.of(instance.gameDir).resolve("screenshots")
        if (!Files.isDirectory(dir)) {
            emptyList()
        } else {
            // The listing is collected inside use, so the directory stream closes before any file
            // metadata is read.
            Files.list(dir).use { paths ->
                paths
                    .filter { it.isScreenshot() }
                    .toList()
            }.map { path ->
                Shot(
                    path,
                    instance.name,
                    Files.getLastModifiedTime(path).toMillis(),
                    Files.size(path),
                )
            }
        }
    }
}
