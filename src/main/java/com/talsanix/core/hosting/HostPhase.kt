package com.talsanix.core.hosting

/** The steps of preparing a hosted copy, as reported to the caller. */
enum class HostPhase { BACKUP, VERIFY_BACKUP, COPY, DOWNLOAD_SERVER, MODS }
