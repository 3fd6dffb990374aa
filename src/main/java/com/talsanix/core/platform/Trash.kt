/*
 * Moves a file or folder into the Linux desktop trash by hand. It picks a free name, writes the
 * .trashinfo record first and then moves the item, and it deletes the record again if the move
 * fails. Any exception along the way turns into false.
 */
package com.talsanix.core.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * The freedesktop.org trash that Linux desktops share (`Trash/files` and `Trash/info` beside the
 * launcher's data folder), where Java's desktop can't move files.
 */
object Trash {

    /** Moves [path] into the trash, on Linux only; false where it can't (then nothing moved). */
    fun move(path: Path): Boolean = HostPlatform.current.isLinux && runCatching {
        val source = path.toAbsolutePath().normalize()
        // The trash is the sibling of the data folder, e.g. ~/.local/share/FireoutClient gives
        // ~/.local/share/Trash.
        val trash = PlatformDirs.of().data.resolveSibling("Trash")
        val files = Files.createDirectories(trash.resolve("files"))
        val infos = Files.createDirectories(trash.resolve("info"))
        val base = source.fileName.toString()
        var name = base
        var n = 1
        // A name is free only when neither the item nor its record exists; clashes get .2, .3 and
        // so on, e.g. a.jar, then a.jar.2.
        while (Files.exists(files.resolve(name)) || Files.exists(infos.resolve("$name.trashinfo"))) name = "$base.${++n}"
        val info = infos.resolve("$name.trashinfo")
        val date = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)
        // CREATE_NEW fails if the record appeared in the meantime. Path is the URI-escaped
        // absolute path without a trailing slash, and the date is local time to the second.
        Files.writeString(info, "[Trash Info]\nPath=${source.toUri().rawPath.removeSuffix("/")}\nDeletionDate=$date\n", StandardOpenOption.CREATE_NEW)
        try {
            Files.move(source, files.resolve(name))
        } catch (e: Exception) {
            // Removes the record so the trash lists no item that isn't there, then rethrows, which
            // makes move() return false.
            Files.deleteIfExists(info)
            throw e
        }
        true
    }.getOrDefault(false)
}
