/*
 * Keeps a capped, Compose-observable list of timestamped launcher log lines and appends each one
 * to a daily file under one lock, so memory and file keep the same order.
 */
package com.talsanix.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class LauncherLog(private val logsDir: Path) {
    val lines = mutableStateListOf<String>()
    private val lock = Any()
    /**
     * The date is fixed at construction, so a session running past midnight keeps writing to its
     * starting day's file.
     */
    private val file = logsDir.resolve("launcher-${LocalDate.now()}.log")

    fun add(line: String) {
        val stamped = "[${LocalTime.now().format(TIME)}] $line"
        synchronized(lock) {
            lines += stamped
            // Drops the oldest lines first, keeping at most MAX_LINES.
            while (lines.size > MAX_LINES) {
                lines.removeAt(0)
            }
            // A failed write is swallowed, and the line still stays in memory.
            runCatching {
                Files.createDirectories(logsDir)
                Files.writeString(file, stamped + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            }
        }
    }

    fun snapshot(): String = synchronized(lock) { lines.joinToString(System.lineSeparator()) }

    private companion object {
        const val MAX_LINES = 2000
        val TIME = DateTimeFormatter.ofPattern("HH:mm:ss")
    }
}
