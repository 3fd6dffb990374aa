/*
 * Checks LauncherUpdater against a local JDK HttpServer that serves a signed manifest, its .sig
 * and a 20,000-byte asset. publish builds the manifest for this platform's key and signs its exact
 * bytes with a key pair made for each test instance. check compares versions by number, marks an
 * update required when minimumVersion is above the running version, and rejects a wrong key or an
 * empty signature with SecurityException. download checks SHA-256 before keeping the file, and
 * cleanStaging prunes version folders under updates.
 */
package com.talsanix.core.service

import com.sun.net.httpserver.HttpServer
import com.talsanix.core.update.ReleaseManifests
import com.talsanix.infra.update.OkHttpRangeFetcher
import okhttp3.OkHttpClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The updater's rules past what the update host stand-in shows: version order, keys, the asset's hash, staging. */
class LauncherUpdaterTest {
    @TempDir lateinit var dir: Path
    private lateinit var server: HttpServer
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val asset = ByteArray(20_000) { (it * 31).toByte() }
    private var manifest = ByteArray(0)
    private var signature = ""

    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Built fresh on each access, so only the files under dir/updates carry over between calls.
     */
    private val updater get() = LauncherUpdater(OkHttpRangeFetcher(OkHttpClient(), "test"), dir.resolve("updates"), { true }, {})

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // HttpServer contexts match by path prefix, so this one context also answers
        // manifest.json.sig and picks the body by its suffix.
        server.createContext("/manifest.json") { ex ->
            val body = if (ex.requestURI.path.endsWith(".sig")) signature.toByteArray() else manifest
            // The exact length is sent, so the body is not chunked.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.createContext("/FireoutClient-0.2.0.bin") { ex ->
            ex.sendResponseHeaders(200, asset.size.toLong()); ex.responseBody.use { it.write(asset) }
        }
        server.start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun publish(sha256: String, minimum: String = "0.1.0") {
        // The unknown "extra" field must not break parsing, and the signature covers the bytes
        // including it.
        manifest = """{"channels":{"stable":{"version":"0.2.0","mandatory":false,"minimumVersion":"$minimum","notes":["x"],
            "assets":{"${ReleaseManifests.platformKey()}":{"url":"$base/FireoutClient-0.2.0.bin","size":${asset.size},"sha256":"$sha256"}}}},
            "extra":1}""".toByteArray()
        // Both fields are read by the handlers at request time, so a new publish takes effect
        // without restarting the server.
        signature = Base64.getEncoder().encodeToString(Signature.getInstance("Ed25519").run { initSign(keys.private); update(manifest); sign() })
    }

    @Test
    fun `versions compare by number, a minimum above ours makes the update required, and keys must match`() {
        // A well-formed 64-character digest that the asset's hash is not expected to match, so
        // check succeeds and download later fails.
        publish("0".repeat(64), minimum = "0.1.5")
        val check = updater.check("$base/manifest.json", publicKey, "stable", "0.1.4")
        // 0.1.4 is below the minimum 0.1.5, so the update is both newer and required.
        assertTrue(check.newer && check.required)
        assertFalse(updater.check("$base/manifest.json", publicKey, "stable", "0.2.0").newer)
        // Versions compare part by part as numbers: 0.1.10 has 1 against 2 in the second part, so
        // 0.2.0 is newer.
        assertTrue(updater.check("$base/manifest.json", publicKey, "stable", "0.1.10").newer)

        val otherKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public.encoded)
        // A manifest signed by another key is refused.
        assertFailsWith<SecurityException> { updater.check("$base/manifest.json", otherKey, "stable", "0.1.4") }
        signature = ""
        // An empty signature is refused the same way.
        assertFailsWith<SecurityException> { updater.check("$base/manifest.json", publicKey, "stable", "0.1.4") }

        // An empty URL or an empty key fails with "aren't configured" instead of a security error.
        for ((url, key) in listOf("" to publicKey, "$base/manifest.json" to "")) {
            val e = assertFailsWith<IllegalStateException> { updater.check(url, key, "stable", "0.1.4") }
            assertContains(e.message!!, "aren't configured")
        }
        // A blank base gives an empty URL, a base ending in "/" gets manifest.json added, and a
        // URL ending in .json is kept as is.
        assertEquals("", ReleaseManifests.manifestUrlFor(" "))
        assertEquals("https://u.example/x/manifest.json", ReleaseManifests.manifestUrlFor("https://u.example/x/"))
        assertEquals("https://u.example/m.json", ReleaseManifests.manifestUrlFor("https://u.example/m.json"))
    }

    @Test
    fun `a sha256 mismatch is refused and cleanStaging keeps only the given version`() {
        publish(sha256 = "0".repeat(64))
        val check = updater.check("$base/manifest.json", publicKey, "stable", "0.1.4")
        // On a hash mismatch, neither the final file nor its .part file is left in the version
        // folder.
        val e = assertFailsWith<SecurityException> { updater.download(check.manifest, { _, _ -> }, { false }) }
        assertContains(e.message!!, "SHA-256")
        assertFalse(Files.exists(dir.resolve("updates/0.2.0/FireoutClient-0.2.0.bin")))
        assertFalse(Files.exists(dir.resolve("updates/0.2.0/FireoutClient-0.2.0.bin.part")))

        listOf("0.1.9", "0.2.0").forEach { Files.createDirectories(dir.resolve("updates/$it")).resolve("f").toFile().writeText("x") }
        // Only the named version's folder is kept, and null removes them all.
        updater.cleanStaging("0.2.0")
        assertEquals(listOf("0.2.0"), Files.list(dir.resolve("updates")).use { s -> s.map { it.fileName.toString() }.toList() })
        updater.cleanStaging(null)
        assertEquals(0, Files.list(dir.resolve("updates")).use { it.count() })
    }
}
