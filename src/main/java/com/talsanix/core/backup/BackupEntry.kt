package com.talsanix.core.backup

import java.nio.file.Path

/** One snapshot of the backup history: a zip at [path], made at [createdAt] (epoch ms). */
data class BackupEntry(
    val id: String,
    val kind: BackupKind,
    val label: String,
    val createdAt: Long,
    val sizeBytes: Long,
    val path: Path,
)
