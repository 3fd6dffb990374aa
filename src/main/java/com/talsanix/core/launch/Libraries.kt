/*
 * Resolves a version's library entries into concrete files for this machine. files drops entries
 * whose rules reject the OS or architecture, then yields up to two files per entry. The first is
 * the main artifact, taken from the downloads block or from a maven name and repository URL. The
 * second is a natives file chosen through the natives map for this OS. key gives the identity that
 * the merge uses to remove duplicates.
 */
package com.talsanix.core.launch

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reads the `libraries` of a version JSON: Mojang `downloads` entries and maven `name` + `url` entries. */
object Libraries {
    /** `group:artifact:version[:classifier][@ext]` → `group/path/artifact/version/artifact-version[-classifier].ext`. */
    fun mavenPath(name: String): String {
        val coords = name.substringBefore('@')
        // Without @, the extension defaults to jar, so "org.lwjgl:lwjgl:3.3.1:natives-linux"
        // becomes org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar.
        val ext = name.substringAfter('@', "jar")
        val parts = coords.split(':')
        require(parts.size >= 3) { "Not a library name: $name" }
        val (group, artifact, version) = parts
        val classifier = parts.getOrNull(3)?.let { "-$it" }.orEmpty()
        return "${group.replace('.', '/')}/$artifact/$version/$artifact-$version$classifier.$ext"
    }

    /** The key two entries of the same library share across versions: group, artifact and classifier. */
    fun key(library: JsonObject): String {
        val parts = library.string("name").orEmpty().substringBefore('@').split(':')
        // The version part is dropped, so "a.b:c:1.0:natives" and "a.b:c:2.0:natives" both give
        // "a.b:c:natives".
        return (parts.take(2) + parts.drop(3)).joinToString(":")
    }

    /** The files of [version]'s libraries that apply to this computer: classpath jars and natives to extract. */
    fun files(
        version: JsonObject,
        os: String = Rules.osName,
        arch: String = System.getProperty("os.arch"),
    ): List<LibraryFile> = version.array("libraries").orEmpty().filterIsInstance<JsonObject>()
        .filter { Rules.allows(it.array("rules"), os = os, arch = arch) }
        .flatMap { library ->
            val name = library.string("name") ?: return@flatMap emptyList()
            val downloads = library.obj("downloads")
            val artifact = downloads?.obj("artifact")
            val main = when {
                artifact != null -> (artifact.string("path") ?: mavenPath(name)).let { path ->
                    LibraryFile(path, artifact.string("url")?.takeIf { it.isNotBlank() }, artifact.string("sha1"), artifact.long("size") ?: -1)
                }
                // An entry with a downloads block but no artifact, or one with only a natives map,
                // has no main jar.
                downloads != null || library.obj("natives") != null -> null
                else -> mavenFile(name, library)
            }
            // Any architecture ending in 64, such as amd64 or aarch64, fills ${arch} with 64;
            // anything else fills it with 32.
            val bits = if (arch.endsWith("64")) "64" else "32"
            val nativesKey = library.obj("natives")?.string(os)?.replace("\${arch}", bits)
            val exclude = library.obj("extract")?.array("exclude").orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
            val natives = nativesKey?.let { key ->
                val classifier = downloads?.obj("classifiers")?.obj(key)
                if (classifier != null) {
                    LibraryFile(
                        classifier.string("path") ?: mavenPath("$name:$key"), classifier.string("url"),
                        classifier.string("sha1"), classifier.long("size") ?: -1, natives = true, exclude = exclude,
                    )
                } else {
                    mavenFile("$name:$key", library).copy(natives = true, exclude = exclude)
                }
            }
            listOfNotNull(main, natives)
        }

    private fun mavenFile(name: String, library: JsonObject): LibraryFile {
        val path = mavenPath(name)
        // The maven path is appended to the repository URL after exactly one slash.
        val url = library.string("url")?.let { it.trimEnd('/') + "/" + path }
        return LibraryFile(path, url, library.string("sha1"), library.long("size") ?: -1)
    }
}
