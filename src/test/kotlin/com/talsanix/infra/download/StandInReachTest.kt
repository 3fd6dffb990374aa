package com.talsanix.infra.download

import com.talsanix.core.update.Sha1
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals

/** The downloader reaches the outside hosts by their real names (the stand-in server of stubs/, see ./test). */
class StandInReachTest {
    private val downloader = OkHttpDownloader(OkHttpClient())

    private fun json(url: String, target: Path): JsonObject {
        downloader.download(url, target)
        return Json.parseToJsonElement(target.readText()).jsonObject
    }

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun `manifest, version JSON, client jar and asset objects download with their hashes`(@TempDir dir: Path) {
        val manifest = json("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", dir.resolve("manifest.json"))
        val entry = manifest.getValue("versions").jsonArray.map { it.jsonObject }.first { it.text("id") == "1.21.11" }
        val version = json(entry.text("url"), dir.resolve("1.21.11.json"))
        assertEquals(entry.text("sha1"), Sha1.of(dir.resolve("1.21.11.json")))

        val client = version.getValue("downloads").jsonObject.getValue("client").jsonObject
        downloader.download(client.text("url"), dir.resolve("1.21.11.jar"))
        assertEquals(client.text("sha1"), Sha1.of(dir.resolve("1.21.11.jar")))

        val index = json(version.getValue("assetIndex").jsonObject.text("url"), dir.resolve("index.json"))
        for (asset in index.getValue("objects").jsonObject.values) {
            val hash = asset.jsonObject.text("hash")
            downloader.download("https://resources.download.minecraft.net/${hash.take(2)}/$hash", dir.resolve(hash))
            assertEquals(hash, Sha1.of(dir.resolve(hash)))
        }
    }
}
