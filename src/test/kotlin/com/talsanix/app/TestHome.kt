/*
 * Gives each test JVM one temporary home folder, and an AppController on it that has already been
 * through its first run.
 */
package com.talsanix.app

import com.talsanix.app.state.AppController
import java.nio.file.Files
import java.nio.file.Path

/**
 * A fresh home folder for this test JVM (app tests run one JVM per class). Call it before anything
 * touches AppPaths, e.g. in a companion `@BeforeAll`: the launcher's folders then all lie under it.
 */
object TestHome {
    /**
     * Because user.home is set inside the lazy initializer, it changes at most once per JVM, on
     * first access.
     */
    val dir: Path by lazy {
        Files.createTempDirectory("fireout-home").also { System.setProperty("user.home", it.toString()) }
    }

    /** The program as AppController builds it on this home, past the first run: Steve and the default profile. */
    fun firstRun(): AppController {
        // Reads dir only to force the folder and its user.home change before AppController is
        // constructed.
        dir
        return AppController().also { it.finishFirstRun("Steve", 4096) }
    }
}
