/*
 * Checks the JSON-file repositories behind the settings, profile and account services. Saved
 * values read back equal, and old or broken files fall back to defaults, field by field or as a
 * whole. Two account repositories on one file see each other's writes, so neither keeps a private
 * copy read only once.
 */
package com.talsanix.infra.storage

import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.LauncherSettings
import com.talsanix.core.model.Loader
import com.talsanix.core.model.OnGameStart
import com.talsanix.core.model.VersionChoice
import com.talsanix.core.service.AccountService
import com.talsanix.core.service.ProfileState
import com.talsanix.core.service.SettingsService
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JsonRepositoriesTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `settings round-trip, and missing, old and unknown fields read as defaults`() {
        val file = dir.resolve("launcher/launcher-settings.json")
        val defaults = LauncherSettings.default(dir.resolve("downloads"))
        val service = SettingsService(JsonSettingsRepository(file), defaults)
        // With no file yet, get gives the defaults passed to the service.
        assertEquals(defaults, service.get())

        val changed = defaults.copy(onGameStart = OnGameStart.MINIMIZE, versionOverride = VersionChoice("1.20.1", Loader.FORGE, "47.2.0"))
        service.save(changed)
        assertEquals(changed, service.get())
        // Saving leaves no .tmp file in the settings folder.
        assertFalse(Files.list(file.parent).use { s -> s.anyMatch { it.toString().endsWith(".tmp") } })

        // An older file: a removed field, an unknown enum value and a nested object with missing keys.
        Files.writeString(file, """{"firstRunCompleted":true,"onGameStart":"HIDE","appearance":{"theme":"end"},"maxConcurrentDownloads":3}""")
        val old = service.get()
        // HIDE is not an OnGameStart value, so the field falls back to KEEP_OPEN instead of
        // failing the whole read.
        assertEquals(OnGameStart.KEEP_OPEN, old.onGameStart)
        assertEquals("end", old.appearance.theme)
        // The appearance object lacks scene, which takes its default while theme keeps the file's
        // value.
        assertEquals("sakura-lagoon", old.appearance.scene)
        assertEquals(3, old.maxConcurrentDownloads)
        // The file's firstRunCompleted key does not match the firstRunComplete field, so it is
        // ignored and false is read.
        assertFalse(old.firstRunComplete)

        Files.writeString(file, "{not json")
        // A file that fails to parse gives the full defaults rather than an error.
        assertEquals(defaults, service.get())
    }

    @Test
    fun `profiles round-trip and two account repositories share one file`() {
        val profiles = JsonProfileRepository(dir.resolve("profiles.json"))
        // A missing profiles file loads as an empty ProfileState.
        assertEquals(ProfileState(), profiles.load())
        val profile = LaunchProfile(name = "A", accountId = "x", gameDir = "/g", clientBuildId = "b", version = VersionChoice.AD_CLIENT)
        profiles.save(ProfileState(listOf(profile)))
        assertEquals(listOf(profile), profiles.load().profiles)
        // An older profile: maxMemoryMb is missing and an extra legacy key is present.
        Files.writeString(dir.resolve("profiles.json"), """{"profiles":[{"id":"p","name":"Old","accountId":"a","gameDir":"/g","clientBuildId":"c","version":{"minecraft":"1.8.9","loader":"VANILLA"},"legacy":1}]}""")
        val old = profiles.load().profiles.single()
        // The missing maxMemoryMb reads as 4096, and the unknown legacy key is ignored.
        assertEquals(4096, old.maxMemoryMb)
        // The label of a VANILLA choice is just the Minecraft version.
        assertEquals("1.8.9", old.version.label)

        val file = dir.resolve("accounts.json")
        val first = AccountService(JsonAccountRepository(file))
        val second = AccountService(JsonAccountRepository(file))
        val account = first.create("Steve")
        first.setActive(account.id)
        assertEquals(account.id, second.state().activeAccountId)
        // A change made through second must be visible through first.
        second.setNeedsSignIn(account.id, true)
        assertTrue(first.state().accounts.single().needsSignIn)
    }
}
