package com.talsanix.core.service

import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.SkinModel
import com.talsanix.core.model.VersionChoice
import com.talsanix.infra.storage.JsonAccountRepository
import com.talsanix.infra.storage.JsonProfileRepository
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ServicesTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `profiles are created, duplicated, updated and deleted`() {
        val service = ProfileService(JsonProfileRepository(dir.resolve("profiles.json")))
        val gameDir = dir.resolve("instances/default")
        val default = service.createDefault("acc", "Fireout Client", gameDir.toString(), "adclient-0.1.4")
        assertTrue(Files.isDirectory(gameDir))
        assertEquals(VersionChoice.AD_CLIENT, default.version)
        assertEquals("adclient-0.1.4", default.clientBuildId)

        val copy = service.create(default.copy(id = UUID.randomUUID().toString(), name = "Fireout Client (copy)", gameDir = "/c"))
        service.update(default.copy(maxMemoryMb = 6144))
        assertEquals(listOf(6144, 4096), service.state().profiles.map(LaunchProfile::maxMemoryMb))
        service.delete(default.id)
        assertEquals(listOf(copy), service.state().profiles)
    }

    @Test
    fun `accounts are created, switched and removed, and Microsoft sign-ins update one account`() {
        val service = AccountService(JsonAccountRepository(dir.resolve("accounts.json")))
        val alex = service.create("Alex")
        val steve = service.create("Steve")
        assertNull(service.state().activeAccountId)
        service.setActive(steve.id)
        service.setCustomSkin(steve.id, "/s.png", "abc", SkinModel.ALEX)
        service.resetSkin(steve.id)
        service.delete(steve.id)
        assertEquals(AccountState(null, listOf(alex)), service.state())

        val skin = Files.write(dir.resolve("skin.png"), byteArrayOf(1, 2, 3))
        val signedIn = service.upsertMicrosoft("uuid-1", "Notch", skin.toString(), slim = true, capePath = null)
        service.setNeedsSignIn(signedIn.id, true)
        val again = service.upsertMicrosoft("uuid-1", "Notch2", null, slim = false, capePath = "/c.png")
        val state = service.state()
        assertEquals(signedIn.id, again.id)
        assertEquals(2, state.accounts.size)
        assertEquals(signedIn.id, state.activeAccountId)
        assertEquals(again, state.accounts.last())
        assertTrue(again.isMicrosoft && !again.needsSignIn && again.username == "Notch2" && again.skinModel == SkinModel.STEVE)
        assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", signedIn.skinHash)
    }
}
