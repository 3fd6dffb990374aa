package com.talsanix.core.modpacks

/** The steps of [ModpackInstaller.prepare]. */
enum class ModpackStage { CHECKING, UPDATES, VERIFYING, DOWNLOADING, INSTALLING }
