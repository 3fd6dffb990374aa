/*
 * Moves data folders to new locations and then repoints saved absolute paths that still name the
 * old ones. adopt decides where the data lives: an existing target wins, and the old folder stays
 * in use when the move fails. rewritePaths scans the .json and .txt files under a root and
 * replaces old folder prefixes. Each rewritten file is first written to a temp file, which is then
 * moved over the original.
 */
package com.talsanix.core.migration

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

/** Moves the launcher's pre-rename folders to their new places and repoints the paths saved in its files. */
object FolderMigration {

    /** Where the data now lives, whether it was moved there, and why a move failed. */
    data class Outcome(val path: Path, val moved: Boolean, val problem: String? = null)

    /**
     * Renames [legacy] to [target] when [target] doesn't exist yet. If the rename fails (files in use),
     * [legacy] stays in use and the reason is told; an existing [target] is used as it is.
     */
    fun adopt(legacy: Path, target: Path): Outcome {
        /**
         * An existing target wins even when legacy still exists, and when neither exists the
         * target is reported as the place to use.
         */
        if (Files.exists(target) || !Files.exists(legacy)) return Outcome(target, moved = false)
        return try {
            target.parent?.let { Files.createDirectories(it) }
            Files.move(legacy, target)
            Outcome(target, moved = true)
        } catch (e: Exception) {
            Outcome(legacy, moved = false, problem = e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Replaces every saved absolute path that starts with an old folder of [replacements] by the new
     * folder, in the .json and .txt files under [root]. Paths are matched as written and JSON-escaped
     * (`\` as `\\`), and only whole folder names. Returns the files that changed.
     */
    fun rewritePaths(root: Path, replacements: Map<Path, Path>): List<Path> {
        if (replacements.isEmpty() || !Files.isDirectory(root)) return emptyList()
        val rules = replacements.entries
            .flatMap { (old, new) ->
                val from = old.toString()
                val to = new.toString()
                // Each folder also gets a doubled-backslash form, so a Windows path such as
                // C:\Old, stored in JSON as C:\\Old, is found and replaced by the escaped new
                // path.
                listOf(from to to, from.replace("\\", "\\\\") to to.replace("\\", "\\\\"))
            }
            .distinct()
            .sortedByDescending { it.first.length }
            .map { (from, to) -> Regex(Regex.escape(from) + PATH_END) to to }
        val files = Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() && it.extension.lowercase() in TEXT_EXTENSIONS }.toList()
        }
        return files.filter { file ->
            val text = Files.readString(file)
            // escapeReplacement keeps $ signs and backslashes in the new path literal, instead of
            // reading them as group references.
            val updated = rules.fold(text) { acc, (from, to) -> acc.replace(from, Regex.escapeReplacement(to)) }
            if (updated != text) writeAtomically(file, updated)
            updated != text
        }
    }

    private fun writeAtomically(file: Path, text: String) {
        // The temp file is created beside the original, so the move stays within one file system.
        val tmp = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
        try {
            Files.writeString(tmp, text)
            try {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            Files.deleteIfExists(tmp)
        }
    }

    private val TEXT_EXTENSIONS = setOf("json", "txt")

    /** A folder name ends at a separator, a quote, white space or the end of the text. */
    private const val PATH_END = """(?=[/\\"\s]|$)"""
}
