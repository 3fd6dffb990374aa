/*
 * Lists game folders of other launchers so they can be played in place. scan joins four finders:
 * the official launcher, Prism Launcher, CurseForge and Modrinth App. Each finder lists candidate
 * folders and passes each one to found with a lambda that reads its Minecraft and loader versions
 * from that launcher's own files. Any unreadable file or folder yields nothing rather than an
 * exception. A folder whose version can't be worked out is still listed, with a null version.
 */
package com.talsanix.core.content

import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds game folders of other launchers: the official launcher's, Prism Launcher instances,
 * CurseForge instances and Modrinth App profiles. [otherLaunchersRoot] is where those launchers keep
 * their data (%APPDATA% or the OS equivalent). Unreadable folders are skipped.
 */
class InstallDiscovery(private val otherLaunchersRoot: Path?, private val home: Path) {

    fun scan(): List<DiscoveredInstall> = official() + prism() + curseForge() + modrinthApp()

    private fun official(): List<DiscoveredInstall> =
        listOfNotNull(otherLaunchersRoot?.resolve(".minecraft"), otherLaunchersRoot?.resolve("minecraft"), home.resolve(".minecraft"))
            .map { it.normalize() }.distinct()
            .filter { Files.isDirectory(it.resolve("versions")) || Files.isDirectory(it.resolve("saves")) }
            .mapNotNull { dir -> found("Minecraft", "Official launcher", dir) { newestVersion(dir) } }

    private fun prism(): List<DiscoveredInstall> = folders(otherLaunchersRoot?.resolve("PrismLauncher")?.resolve("instances")).mapNotNull { inst ->
        val name = lines(inst.resolve("instance.cfg")).firstOrNull { it.startsWith("name=") }?.substringAfter('=')
        // Prism keeps the game in minecraft/ or .minecraft/; .minecraft is assumed when minecraft
        // is absent.
        val gameDir = inst.resolve("minecraft").takeIf { Files.isDirectory(it) } ?: inst.resolve(".minecraft")
        found(name ?: inst.fileName.toString(), "Prism Launcher", gameDir) {
            // Maps each component uid to its version from mmc-pack.json.
            val components = (json(inst.resolve("mmc-pack.json"))?.get("components") as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }.associate { it.text("uid") to it.text("version") }
            // LOADER_UIDS is ordered, so Fabric is matched before NeoForge, and NeoForge before
            // Forge.
            val loader = LOADER_UIDS.entries.firstOrNull { it.key in components }
            // Without a net.minecraft component the version is null.
            components["net.minecraft"]?.let { mc -> VersionChoice(mc, loader?.value ?: Loader.VANILLA, loader?.let { components[it.key] }) }
        }
    }

    private fun curseForge(): List<DiscoveredInstall> =
        folders(home.resolve("curseforge").resolve("minecraft").resolve("Instances")).mapNotNull { inst ->
            val info = json(inst.resolve("minecraftinstance.json"))
            found(info?.text("name") ?: inst.fileName.toString(), "CurseForge", inst) {
                // Without gameVersion the install is still listed, with no version.
                val mc = info?.text("gameVersion") ?: return@found null
                val base = (info["baseModLoader"] as? JsonObject)?.text("name")
                // A loader name such as "forge-47.2.0" splits into the loader FORGE and the
                // version "47.2.0"; a trailing "-<mc>" is also stripped.
                val loader = base?.substringBefore('-')?.let(::loaderOf)
                VersionChoice(mc, loader ?: Loader.VANILLA, loader?.let { base.substringAfter('-').removeSuffix("-$mc") })
            }
        }

    private fun modrinthApp(): List<DiscoveredInstall> =
        listOf("ModrinthApp", "com.modrinth.theseus").flatMap { folders(otherLaunchersRoot?.resolve(it)?.resolve("profiles")) }.mapNotNull { dir ->
            val meta = json(dir.resolve("profile.json"))?.get("metadata") as? JsonObject
            found(meta?.text("name") ?: dir.fileName.toString(), "Modrinth App", dir) {
                val mc = meta?.text("game_version") ?: return@found null
                val loader = meta.text("loader")?.let(::loaderOf)
                VersionChoice(mc, loader ?: Loader.VANILLA, loader?.let { (meta["loader_version"] as? JsonObject)?.text("id") })
            }
        }

    /** The official launcher's most recently installed version. */
    private fun newestVersion(dir: Path): VersionChoice? {
        // The newest version is the versions/ subfolder with a matching <name>.json and the latest
        // modification time.
        val newest = folders(dir.resolve("versions")).filter { Files.isRegularFile(it.resolve("${it.fileName}.json")) }
            .maxByOrNull { Files.getLastModifiedTime(it) } ?: return null
        val id = newest.fileName.toString()
        // A version JSON without inheritsFrom is taken to be plain vanilla under its own id.
        val mc = json(newest.resolve("$id.json"))?.text("inheritsFrom") ?: return VersionChoice(id, Loader.VANILLA)
        return when {
            // For example, "fabric-loader-0.15.0-1.20.1" inheriting "1.20.1" gives Fabric
            // "0.15.0".
            id.startsWith("fabric-loader-") -> VersionChoice(mc, Loader.FABRIC, id.removePrefix("fabric-loader-").removeSuffix("-$mc"))
            id.startsWith("neoforge-") -> VersionChoice(mc, Loader.NEOFORGE, id.removePrefix("neoforge-"))
            // For example, "1.20.1-forge-47.2.0" gives Forge "47.2.0".
            id.contains("-forge") -> VersionChoice(mc, Loader.FORGE, id.substringAfter("-forge").removePrefix("-"))
            // Any other modded id gives a null version.
            id.contains("OptiFine") -> VersionChoice(mc, Loader.OPTIFINE, id.substringAfter("OptiFine_"))
            else -> null
        }
    }

    /**
     * The outer runCatching drops the folder if counting its contents fails. The inner one keeps
     * the folder but sets its version to null when the version lambda throws.
     */
    private fun found(name: String, source: String, gameDir: Path, version: () -> VersionChoice?): DiscoveredInstall? =
        runCatching {
            val folders = InstanceFolders(gameDir)
            DiscoveredInstall(name, source, gameDir, runCatching(version).getOrNull(), folders.worldCount(), folders.modCount())
        }.getOrNull()

    private fun folders(dir: Path?): List<Path> {
        if (dir == null || !Files.isDirectory(dir)) return emptyList()
        // Subfolders come back sorted by path, so the scan order is the same from run to run.
        return runCatching { Files.list(dir).use { s -> s.filter { Files.isDirectory(it) }.sorted().toList() } }.getOrDefault(emptyList())
    }

    private fun lines(file: Path): List<String> = runCatching { Files.readAllLines(file) }.getOrDefault(emptyList())

    private fun json(file: Path): JsonObject? =
        runCatching { JSON.parseToJsonElement(Files.readString(file)) as? JsonObject }.getOrNull()

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun loaderOf(name: String): Loader? = when (name.lowercase()) {
        "fabric" -> Loader.FABRIC
        "forge" -> Loader.FORGE
        "neoforge" -> Loader.NEOFORGE
        else -> null
    }

    private companion object {
        /**
         * Lenient parsing that ignores unknown keys, so other launchers' JSON files parse when
         * they carry extra fields.
         */
        val JSON = Json { ignoreUnknownKeys = true; isLenient = true }
        val LOADER_UIDS = linkedMapOf(
            "net.fabricmc.fabric-loader" to Loader.FABRIC,
            "net.neoforged" to Loader.NEOFORGE,
            "net.minecraftforge" to Loader.FORGE,
        )
    }
}
