/*
 * Builds version-picker rows for each loader from its public list, fetched through CachedText with
 * a one-hour cache. JSON lists (vanilla and Fabric) are parsed as JSON, Forge and NeoForge lists
 * are scraped from Maven metadata XML, and OptiFine versions are scraped from its downloads page
 * by file name. Forge, NeoForge and OptiFine need regexes and string splitting to pull the
 * Minecraft and loader versions apart. The compareVersions helper orders the Maven-based lists
 * newest first.
 */
package com.talsanix.core.catalog

import com.talsanix.core.launch.string
import com.talsanix.core.model.Loader
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.vanilla.ForgeInstaller
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The versions each loader offers, newest first, from the loaders' public lists (cached by [text]). */
class VersionCatalog(private val text: CachedText) {

    /**
     * Blocking; throws when a list can't be fetched and none is cached. [withCustom] is the
     * picker's request; the lists here are the remote ones only.
     */
    fun entries(loader: Loader, withCustom: Boolean = false, refresh: Boolean = false): List<CatalogEntry> = when (loader) {
        // Vanilla rows keep the manifest's own order; only the "type" field is mapped, through
        // releaseType.
        Loader.VANILLA -> json(VANILLA_MANIFEST, refresh).jsonObject["versions"]!!.jsonArray.map { it.jsonObject }.map {
            CatalogEntry(VersionChoice(it.string("id")!!, Loader.VANILLA), releaseType(it.string("type")))
        }
        Loader.FABRIC -> json("$FABRIC_META/v2/versions/game", refresh).jsonArray.map { it.jsonObject }.map {
            // Only a "stable" value of true counts as a release; a missing or non-boolean field
            // makes the row a snapshot.
            val stable = (it["stable"] as? JsonPrimitive)?.content == "true"
            CatalogEntry(VersionChoice(it.string("version")!!, Loader.FABRIC), if (stable) ReleaseType.RELEASE else ReleaseType.SNAPSHOT)
        }
        // Forge versions look like "1.20.1-47.2.0": the part before the first dash is the
        // Minecraft version and the rest is the Forge version. Entries without a dash, or for
        // Minecraft below 1.13, are dropped.
        Loader.FORGE -> mavenVersions("$FORGE_MAVEN/maven-metadata.xml", refresh)
            .filter { it.contains('-') && compareVersions(it.substringBefore('-'), "1.13") >= 0 }
            .map { CatalogEntry(VersionChoice(it.substringBefore('-'), Loader.FORGE, it.substringAfter('-')), ReleaseType.RELEASE) }
            .sortedWith(newestFirst)
        Loader.NEOFORGE -> mavenVersions("$NEOFORGE_MAVEN/maven-metadata.xml", refresh)
            .map {
                // NeoForge has no release flag, so any version naming beta or alpha is shown as a
                // snapshot.
                val type = if (it.contains("beta") || it.contains("alpha")) ReleaseType.SNAPSHOT else ReleaseType.RELEASE
                CatalogEntry(VersionChoice(ForgeInstaller.neoForgeMinecraft(it), Loader.NEOFORGE, it), type)
            }
            .sortedWith(newestFirst)
        // Each OptiFine jar name on the page gives one row. For example,
        // "OptiFine_1.20.1_HD_U_I6.jar" gives Minecraft "1.20.1" and edition "HD_U_I6", and a
        // "preview_" prefix marks it as a snapshot. distinctBy keeps the first row when a file is
        // named more than once.
        Loader.OPTIFINE -> OPTIFINE_FILE.findAll(text.get(OPTIFINE_DOWNLOADS, MAX_AGE, refresh))
            .map { match ->
                val (preview, mc, edition) = match.destructured
                CatalogEntry(VersionChoice(mc, Loader.OPTIFINE, edition), if (preview.isEmpty()) ReleaseType.RELEASE else ReleaseType.SNAPSHOT)
            }
            .distinctBy { it.choice }.toList()
    }

    /** The newest stable Fabric loader version. */
    fun latestFabricLoader(): String = json("$FABRIC_META/v2/versions/loader", false).jsonArray.map { it.jsonObject }
        .first { (it["stable"] as? JsonPrimitive)?.content == "true" }.string("version")!!

    private fun json(url: String, refresh: Boolean) = Json.parseToJsonElement(text.get(url, MAX_AGE, refresh))

    /**
     * Takes every <version> element's text, trimmed, in document order.
     */
    private fun mavenVersions(url: String, refresh: Boolean): List<String> =
        MAVEN_VERSION.findAll(text.get(url, MAX_AGE, refresh)).map { it.groupValues[1].trim() }.toList()

    /**
     * An unknown or missing type is treated as a release.
     */
    private fun releaseType(type: String?): ReleaseType = when (type) {
        "snapshot" -> ReleaseType.SNAPSHOT
        "old_beta" -> ReleaseType.OLD_BETA
        "old_alpha" -> ReleaseType.OLD_ALPHA
        else -> ReleaseType.RELEASE
    }

    companion object {
        private const val VANILLA_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
        private const val FABRIC_META = "https://meta.fabricmc.net"
        private const val FORGE_MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge"
        private const val NEOFORGE_MAVEN = "https://maven.neoforged.net/releases/net/neoforged/neoforge"
        private const val OPTIFINE_DOWNLOADS = "https://optifine.net/downloads"
        private val MAX_AGE: Duration = Duration.ofHours(1)
        private val MAVEN_VERSION = Regex("<version>([^<]+)</version>")
        private val OPTIFINE_FILE = Regex("""\b(preview_)?OptiFine_([0-9.]+)_(HD_U_[A-Za-z0-9]+(?:_pre[0-9]*)?)\.jar""")

        /**
         * Orders by Minecraft version, then by loader version (a missing one counts as empty), and
         * the whole order is reversed so the newest comes first.
         */
        private val newestFirst: Comparator<CatalogEntry> = Comparator<CatalogEntry> { a, b ->
            compareVersions(a.choice.minecraft, b.choice.minecraft).takeIf { it != 0 }
                ?: compareVersions(a.choice.loaderVersion.orEmpty(), b.choice.loaderVersion.orEmpty())
        }.reversed()

        /** Compares dotted versions part by part, numbers as numbers ("1.20.10" after "1.20.9"). */
        fun compareVersions(a: String, b: String): Int {
            // Dashes split like dots, so "1.20.1-pre2" compares as parts 1, 20, 1, "pre2".
            val left = a.split('.', '-')
            val right = b.split('.', '-')
            for (i in 0 until maxOf(left.size, right.size)) {
                // When one side runs out of parts first, it is the older one: "1.20" comes before
                // "1.20.1".
                val x = left.getOrNull(i) ?: return -1
                val y = right.getOrNull(i) ?: return 1
                // Parts that are both numbers compare numerically (9 before 10). Anything else
                // compares as text, so "pre2" comes after "10".
                val c = if (x.toIntOrNull() != null && y.toIntOrNull() != null) x.toInt().compareTo(y.toInt()) else x.compareTo(y)
                if (c != 0) return c
            }
            return 0
        }
    }
}
