/*
 * Swaps an instance's mods folder between per-version stores when the Minecraft version changes,
 * then moves out jars that identify reports as made only for other versions. A marker file in the
 * state folder holds the version last set up. activate reads the marker, moves the files and
 * rewrites the marker last.
 */
package com.talsanix.core.content

import com.talsanix.core.model.VersionChoice
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps one set of mods per Minecraft version in an instance: gameDir/mods holds the set of the
 * version last played; the others wait in `gameDir/.fireout/mods-by-version/<version>/`.
 * [identify] gives, per mod jar it knows, the Minecraft versions the jar is made for.
 */
class VersionMods(
    private val gameDir: Path,
    private val identify: (List<Path>) -> Map<Path, List<String>>,
) {
    /** What [activate] moved, by file name. */
    data class Result(
        val changed: Boolean,
        val putAway: List<String>,
        val broughtBack: List<String>,
        val incompatible: List<String>,
    )

    private val mods = gameDir.resolve("mods")
    private val state = OptionsTxt.stateDir(gameDir)
    private val marker = state.resolve("mods-version")

    /**
     * Switches the mods folder to [choice]'s Minecraft version: the previous version's mods are put
     * away and this version's brought back; then jars made only for other versions are set aside.
     */
    fun activate(choice: VersionChoice): Result {
        val version = choice.minecraft
        /**
         * Without a marker nothing is swapped, and only incompatible jars are checked.
         */
        val previous = if (Files.isRegularFile(marker)) Files.readString(marker).trim() else null
        var putAway = emptyList<String>()
        var broughtBack = emptyList<String>()
        if (previous != null && previous != version) {
            // Current mods are stored away before the target version's are brought in, so the
            // folder is empty when they arrive.
            putAway = move(modFiles(mods), store(previous))
            broughtBack = move(modFiles(store(version)), mods)
        }
        /**
         * .jar.disabled files move with the set but are never identified or set aside.
         */
        val jars = modFiles(mods).filter { it.fileName.toString().endsWith(".jar") }
        /**
         * A failing identify counts as knowing nothing, so no jar is moved.
         */
        val known = if (jars.isEmpty()) emptyMap() else runCatching { identify(jars) }.getOrDefault(emptyMap())
        /**
         * A jar listing no versions, or this one, stays. Otherwise it goes to the store of its
         * last listed version, e.g. a jar for [1.20.1] while playing 1.21 moves to the 1.20.1
         * store.
         */
        val incompatible = known.filter { (_, versions) -> versions.isNotEmpty() && version !in versions }
            .flatMap { (jar, versions) -> move(listOf(jar), store(versions.last())) }
        Files.createDirectories(state)
        Files.writeString(marker, version)
        return Result(putAway.isNotEmpty() || broughtBack.isNotEmpty() || incompatible.isNotEmpty(), putAway, broughtBack, incompatible)
    }

    private fun store(version: String): Path = state.resolve("mods-by-version").resolve(version)

    private fun modFiles(dir: Path): List<Path> {
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { s ->
            s.filter { Files.isRegularFile(it) && it.fileName.toString().let { n -> n.endsWith(".jar") || n.endsWith(".jar.disabled") } }
                .sorted().toList()
        }
    }

    /** Moves files into [target], leaving any whose name is already there; returns the names moved. */
    private fun move(files: List<Path>, target: Path): List<String> {
        if (files.isEmpty()) return emptyList()
        Files.createDirectories(target)
        // A file whose name already exists in the target stays where it is and isn't reported.
        return files.filter { !Files.exists(target.resolve(it.fileName)) }.map {
            Files.move(it, target.resolve(it.fileName))
            it.fileName.toString()
        }
    }
}
