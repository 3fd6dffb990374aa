/*
 * Lists the shader packs under shaderpacks/ and reads or changes the active one in the settings
 * file of the loader the caller passes in. The same folder is therefore read against either Iris's
 * or OptiFine's file. Both files are Java properties files, and update rewrites them with their
 * other keys kept.
 */
package com.talsanix.core.content

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * The shader packs of an instance and the one in use: Iris keeps it in `config/iris.properties`
 * (`shaderPack`, `enableShaders`), OptiFine in `optionsshaders.txt` (`shaderPack`, "OFF" when off).
 */
class ShaderPackManager(private val gameDir: Path) {
    private val dir = gameDir.resolve("shaderpacks")

    fun list(loader: ShaderLoader): List<ShaderPack> {
        if (!Files.isDirectory(dir)) return emptyList()
        // Packs are matched to the active setting by exact file name, .zip included.
        val active = active(loader)
        return Files.list(dir).use { s ->
            s.filter { Files.isDirectory(it) || it.fileName.toString().endsWith(".zip", true) }.toList()
        }.map { path ->
            val fileName = path.fileName.toString()
            val size = if (Files.isDirectory(path)) {
                Files.walk(path).use { w -> w.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum() }
            } else {
                Files.size(path)
            }
            // Only a lowercase .zip suffix is removed from the shown name.
            ShaderPack(path, fileName.removeSuffix(".zip"), fileName, size, fileName == active)
        }.sortedBy { it.name.lowercase() }
    }

    /** Makes [pack] the one in use, or turns shaders off when null. Does nothing without a loader. */
    fun activate(pack: ShaderPack?, loader: ShaderLoader) {
        when (loader) {
            ShaderLoader.NONE -> Unit
            // Turning Iris off keeps the last shaderPack and only sets enableShaders to false.
            ShaderLoader.IRIS -> update(irisFile()) {
                if (pack != null) setProperty("shaderPack", pack.fileName)
                setProperty("enableShaders", (pack != null).toString())
            }
            // OptiFine has no separate switch; OFF in place of a name turns shaders off.
            ShaderLoader.OPTIFINE -> update(optiFineFile()) { setProperty("shaderPack", pack?.fileName ?: "OFF") }
        }
    }

    /**
     * Same as activate with a non-null pack.
     */
    fun setActive(pack: ShaderPack, loader: ShaderLoader) = activate(pack, loader)

    /** Copies a `.zip` shader pack into shaderpacks/ and returns the copy. */
    fun import(file: Path): Path {
        val name = file.fileName.toString()
        require(name.endsWith(".zip", ignoreCase = true)) { "$name isn't a shader pack (.zip)" }
        Files.createDirectories(dir)
        val target = dir.resolve(name)
        // A pack of the same name is never overwritten.
        if (Files.exists(target)) throw FileAlreadyExistsException(target.toString(), null, "$name is already installed")
        Files.copy(file, target)
        return target
    }

    private fun active(loader: ShaderLoader): String? = when (loader) {
        ShaderLoader.NONE -> null
        // Iris counts as enabled unless enableShaders is exactly false, so with the key or file
        // missing the named pack counts as active.
        ShaderLoader.IRIS -> load(irisFile()).takeIf { it.getProperty("enableShaders") != "false" }?.getProperty("shaderPack")
        ShaderLoader.OPTIFINE -> load(optiFineFile()).getProperty("shaderPack")?.takeIf { it != "OFF" }
    }

    private fun irisFile(): Path = gameDir.resolve("config").resolve("iris.properties")

    private fun optiFineFile(): Path = gameDir.resolve("optionsshaders.txt")

    private fun load(file: Path): Properties = Properties().also { p ->
        if (Files.isRegularFile(file)) Files.newBufferedReader(file).use(p::load)
    }

    private fun update(file: Path, change: Properties.() -> Unit) {
        // Loaded first, so keys the change doesn't touch are written back as they were.
        val p = load(file).apply(change)
        Files.createDirectories(file.parent)
        Files.newBufferedWriter(file).use { p.store(it, null) }
    }
}
