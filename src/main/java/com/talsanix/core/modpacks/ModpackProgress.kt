package com.talsanix.core.modpacks

/** Where a prepare is; bytes count only while [ModpackStage.DOWNLOADING]. */
data class ModpackProgress(val stage: ModpackStage, val bytesDone: Long = 0, val bytesTotal: Long = 0)
