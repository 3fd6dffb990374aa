package com.talsanix.core.service

import com.talsanix.core.catalog.VersionCatalog
import com.talsanix.core.vanilla.FabricInstaller
import com.talsanix.core.vanilla.FileFetcher
import com.talsanix.core.vanilla.ForgeInstaller
import com.talsanix.core.vanilla.JavaRuntimeInstaller
import com.talsanix.core.vanilla.OptiFineInstaller
import com.talsanix.core.vanilla.VanillaInstaller

/**
 * What a launch installs with. [fetcher] downloads the Java runtime at the user's parallelism;
 * [catalog] names the newest loader when a version leaves it open.
 */
data class GameInstallers(
    val vanilla: VanillaInstaller,
    val fabric: FabricInstaller,
    val forge: ForgeInstaller,
    val neoForge: ForgeInstaller,
    val optiFine: OptiFineInstaller,
    val javaRuntime: JavaRuntimeInstaller,
    val fetcher: FileFetcher,
    val catalog: VersionCatalog,
)
