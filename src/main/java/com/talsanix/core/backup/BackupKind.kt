package com.talsanix.core.backup

/** What a backup holds: one world folder, or the launcher's config files. */
enum class BackupKind { WORLD, SETTINGS }
