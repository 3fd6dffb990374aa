/*
 * Lays out launcher folders under a roaming root and a home root, then checks that scan() reports
 * one install per launcher in a fixed order. Each install carries the Minecraft version and loader
 * read from that launcher's own metadata, its world and mod counts, a display name and a game
 * directory. An install with no version metadata is still listed, with a null version and its
 * folder name as its name.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class InstallDiscoveryTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates the parent folders and returns the written path.
     */
    private fun write(path: String, text: String) =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    @Test
    fun `finds the official, Prism, CurseForge and Modrinth App folders with their versions and counts`() {
        // The loader version 0.16.5 comes from the version folder's name, and the Minecraft
        // version comes from inheritsFrom.
        write("roaming/.minecraft/versions/fabric-loader-0.16.5-1.21.1/fabric-loader-0.16.5-1.21.1.json", """{"inheritsFrom":"1.21.1"}""")
        write("roaming/.minecraft/saves/World/level.dat", "")
        write("roaming/.minecraft/mods/a.jar", "")
        // The expected mod count is 1, so a .jar.disabled file is not counted.
        write("roaming/.minecraft/mods/b.jar.disabled", "")
        write("roaming/PrismLauncher/instances/p1/instance.cfg", "InstanceType=OneSix\nname=Prism Pack\n")
        // The net.minecraft component gives the game version, and the net.minecraftforge component
        // sets loader FORGE with its version.
        write("roaming/PrismLauncher/instances/p1/mmc-pack.json",
            """{"components":[{"uid":"net.minecraft","version":"1.20.1"},{"uid":"net.minecraftforge","version":"47.2.0"}]}""")
        // This instance subfolder becomes the install's gameDir, as the last assertion checks.
        Files.createDirectories(dir.resolve("roaming/PrismLauncher/instances/p1/minecraft"))
        // The baseModLoader name fabric-0.15.7-1.20.1 yields loader FABRIC with version 0.15.7.
        write("home/curseforge/minecraft/Instances/cf/minecraftinstance.json",
            """{"name":"CF Pack","gameVersion":"1.20.1","baseModLoader":{"name":"fabric-0.15.7-1.20.1"}}""")
        // This profile has only options.txt, so it is listed with a null version and named after
        // its folder, mr.
        write("roaming/ModrinthApp/profiles/mr/options.txt", "")

        // Constructor order is the roaming root first, then the home root.
        val found = InstallDiscovery(dir.resolve("roaming"), dir.resolve("home")).scan()
        assertEquals(
            listOf(
                Triple("Official launcher", VersionChoice("1.21.1", Loader.FABRIC, "0.16.5"), 1 to 1),
                Triple("Prism Launcher", VersionChoice("1.20.1", Loader.FORGE, "47.2.0"), 0 to 0),
                Triple("CurseForge", VersionChoice("1.20.1", Loader.FABRIC, "0.15.7"), 0 to 0),
                Triple("Modrinth App", null, 0 to 0),
            ),
            found.map { Triple(it.source, it.version, it.worlds to it.mods) },
        )
        assertEquals(listOf("Minecraft", "Prism Pack", "CF Pack", "mr"), found.map { it.name })
        assertEquals(dir.resolve("roaming/PrismLauncher/instances/p1/minecraft"), found[1].gameDir)
    }
}
