package com.talsanix.core.service

/** What the failed-launch card offers to do about a [FriendlyError]. */
enum class FixAction { RETRY, OPEN_SETTINGS, FREE_DISK_SPACE, REINSTALL }
