/*
 * Tests, in a fixed order, accounts, sign-in, skins and capes on one AppController that the
 * companion shares. Each test leaves state the next relies on: the first leaves one skin in the
 * library, and the second leaves the Microsoft account active. The third uses both. Sign-in is
 * followed through the Microsoft controller's state while an OkHttp client that never follows
 * redirects acts as the browser, reading each Location header and requesting it itself. Pages are
 * driven through TestScene.
 */
package com.talsanix.app.state

import com.talsanix.app.AppPaths
import com.talsanix.app.Await
import com.talsanix.app.TestHome
import com.talsanix.app.TestScene
import com.talsanix.app.ui.ManageAccountsDialog
import com.talsanix.app.ui.pages.SideColumn
import com.talsanix.app.ui.pages.SkinDiscover
import com.talsanix.app.ui.pages.SkinsPage
import com.talsanix.app.ui.pages.WearSkin
import com.talsanix.app.ui.pages.downloadCapeFile
import com.talsanix.app.ui.pages.downloadSkinFile
import com.talsanix.core.auth.AuthException
import com.talsanix.core.model.SkinModel
import com.talsanix.core.skin.SkinSource
import com.talsanix.core.update.Sha256
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * Accounts, sign-in, skins and capes through the controllers AppController builds, on the stand-in
 * Microsoft, Minecraft, gallery and Mojang hosts; the pages' actions through their composed buttons.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AccountsTest {

    @Test
    @Order(1)
    fun `an offline account wears skins and a cape from Discover and switches through its library`() {
        val catalog = app.services.skins
        val knights = catalog.searchGallery("knight").skins
        // The non-empty check keeps an empty result from passing the all check vacuously.
        assertTrue(knights.isNotEmpty() && knights.all { "Knight" in it.name && it.source == SkinSource.GALLERY })
        // The Discover tab runs the same searches and says what it found.
        TestScene { SkinDiscover(app) {} }.use { scene ->
            scene.type("knight")
            // The count in the expected text comes from the controller's own search, so the page
            // and the controller must agree.
            scene.until("the gallery search") { "${knights.size} skins match “knight” · from mineskin.org" in scene.texts() }
            // Clicking Player name switches the search mode; type then replaces the field's text
            // with the player name.
            scene.click("Player name")
            scene.type("StubAlex")
            scene.until("the player lookup") { "Skin from Mojang" in scene.texts() }
        }
        val knight = knights.first()
        val knightFile = downloadSkinFile(app, knight).getOrThrow()
        var worn = 0
        // WearSkin returns an action; invoking it wears the skin and calls the callback exactly
        // once.
        WearSkin(knightFile, app, knight) { worn++ }()
        assertEquals(1, worn)
        var steve = assertNotNull(app.accounts.activeAccount)
        // The worn skin is copied to a file named after the account id in the skins folder, and
        // its hash matches the downloaded file.
        assertEquals(AppPaths.skinsDir.resolve("${steve.id}.png").toString(), steve.skinFilePath)
        assertEquals(Sha256.of(knightFile), steve.skinHash)

        val alex = catalog.lookupUsername("StubAlex").skins.single()
        assertEquals(SkinSource.PLAYER, alex.source)
        val alexFile = downloadSkinFile(app, alex).getOrThrow()
        // Saving only adds the skin to the library, while useDownloadedCape wears the cape at
        // once.
        app.accounts.saveDownloaded(alexFile, alex.name)
        val cape = catalog.profileCapes("StubSteve").single()
        app.accounts.useDownloadedCape(downloadCapeFile(app, cape).getOrThrow())
        assertNull(app.accounts.skinMessage)

        val library = app.accounts.librarySkins
        assertEquals(setOf(knight.name, alex.name), library.map { it.name }.toSet())
        // Wearing the player skin from the library switches the model to ALEX and gives the
        // account's skin file the same bytes as the download.
        app.accounts.useFromLibrary(library.first { it.name == alex.name })
        steve = assertNotNull(app.accounts.activeAccount)
        assertEquals(SkinModel.ALEX, steve.skinModel)
        assertEquals(Sha256.of(alexFile), Sha256.of(Path.of(steve.skinFilePath!!)))
        val capeFile = Path.of(assertNotNull(steve.capeFilePath))
        assertEquals(AppPaths.capesDir.resolve("${steve.id}.png"), capeFile)
        assertEquals(Sha256.of(capeFile), steve.capeHash)
        // Removing the knight leaves only the player skin, which the third test expects to find as
        // the single library entry.
        app.accounts.removeFromLibrary(library.first { it.name == knight.name }.id)
        assertEquals(listOf(alex.name), app.accounts.librarySkins.map { it.name })

        app.accounts.resetSkin()
        app.accounts.resetCape()
        steve = assertNotNull(app.accounts.activeAccount)
        assertNull(steve.skinFilePath)
        assertNull(steve.capeFilePath)
        // Resetting the cape deletes its file, not just the account's reference to it.
        assertFalse(Files.exists(capeFile))
        // A controller reads the saved accounts as soon as it is made.
        assertEquals(app.accounts.accounts, AccountsController(app.services).accounts)
    }

    @Test
    @Order(2)
    fun `browser and device-code sign-ins give the Microsoft profile, and a launch refreshes its token`() {
        val ms = app.microsoft
        ms.signInWithBrowser()
        // The first browser sign-in goes only as far as its authorize URL, whose redirect gives
        // the loopback address that the launcher listens on.
        val abandoned = awaitState<SignInState.InBrowser>()
        val loopback = assertNotNull(get(abandoned.url).use { it.header("Location") })
        // stop closes that loopback listener, so requesting the redirect afterwards fails with an
        // IOException.
        ms.stop()
        assertFailsWith<java.io.IOException> { get(loopback).close() }
        // The cancelled attempt ends quietly: no failure replaces Idle meanwhile.
        repeat(10) {
            assertEquals(SignInState.Idle, ms.state)
            Thread.sleep(50)
        }

        ms.signInWithBrowser()
        // The second attempt completes, because signInInBrowser requests the loopback redirect.
        signInInBrowser()
        val account = assertNotNull(app.accounts.activeAccount)
        assertTrue(account.isMicrosoft)
        assertEquals("StubPlayer", account.username)
        val profile = assertNotNull(ms.profile)
        assertEquals(profile.id, account.minecraftUuid)
        assertEquals(listOf("Migrator", "Vanilla"), profile.capes.map { it.label })
        assertTrue(Files.isRegularFile(Path.of(assertNotNull(account.skinFilePath))))
        // A cape file exists exactly when the profile has an active cape.
        assertEquals(profile.activeCape != null, account.capeFilePath?.let { Files.isRegularFile(Path.of(it)) } == true)

        ms.reset()
        ms.signInWithCode()
        assertTrue(awaitState<SignInState.EnterCode>().uri.startsWith("https://"))
        assertEquals("StubPlayer", awaitState<SignInState.Done>().name)
        // Signing in with a device code for the same profile adds no second Microsoft account: the
        // list still holds only the one id.
        assertEquals(listOf(account.id), app.accounts.accounts.filter { it.isMicrosoft }.map { it.id })

        // Sessions live in memory only: after a restart a launch refreshes from the vault's token.
        val vault = app.services.tokenVault
        val token = assertNotNull(vault.read(account.id))
        val cached = assertNotNull(ms.credentialsFor(account))
        // A new MicrosoftAccounts has no session in memory, so it must refresh from the vault's
        // token. It gets a different access token, and the vault ends up holding a new refresh
        // token.
        val fresh = assertNotNull(MicrosoftAccounts(app.services, app.accounts).credentialsFor(account))
        assertNotEquals(cached.accessToken, fresh.accessToken)
        assertEquals(account.minecraftUuid, fresh.uuid)
        assertNotNull(app.services.microsoft.profiles.profile(fresh.accessToken))
        assertNotEquals(token, vault.read(account.id))
        // The used token is spent: a launch with it flags the account for a new sign-in.
        vault.write(account.id, token)
        assertFailsWith<AuthException.SignInAgain> { MicrosoftAccounts(app.services, app.accounts).credentialsFor(account) }
        assertTrue(assertNotNull(app.accounts.activeAccount).needsSignIn)

        var added = false
        TestScene { ManageAccountsDialog(app, onAdd = { added = true }, onClose = {}) }.use { scene ->
            scene.click("Sign in again")
            assertTrue(added)
            signInInBrowser()
            assertFalse(assertNotNull(app.accounts.activeAccount).needsSignIn)
            // Every row has a Use button; near picks the one in the row showing that username.
            scene.click("Use", near = "Steve")
            assertEquals("Steve", app.accounts.activeAccount?.username)
            scene.click("Use", near = "StubPlayer")
            assertEquals(account.id, app.accounts.activeAccountId)
        }
    }

    @Test
    @Order(3)
    fun `the Skins page changes the real skin after confirming, wears an owned cape and Manage accounts opens from it and from Home`() {
        val ms = app.microsoft
        val account = assertNotNull(app.accounts.activeAccount)
        assertTrue(account.isMicrosoft)
        val saved = app.accounts.librarySkins.single()
        val revision = app.accounts.skinRevision
        TestScene { SkinsPage(app) }.use { scene ->
            // Opening the page loads the profile (its save and its report each bump the revision).
            scene.until("the profile") { app.accounts.skinRevision >= revision + 2 && ms.profile?.id == account.minecraftUuid }
            val before = assertNotNull(ms.profile?.activeSkin)
            // For a Microsoft account, using a library skin only marks it pending; the profile's
            // active skin changes only after Change skin is clicked.
            app.accounts.useFromLibrary(saved)
            assertEquals(saved.name, app.accounts.pendingOfficialSkin?.name)
            assertEquals(before, ms.profile?.activeSkin)
            scene.click("Change skin")
            scene.until("the new skin") { ms.profile?.activeSkin != before }
            // The library skin was worn with ALEX, so the uploaded skin is slim and the account's
            // local skin file has the same bytes.
            assertTrue(assertNotNull(ms.profile?.activeSkin).slim)
            val worn = assertNotNull(app.accounts.activeAccount)
            assertEquals(SkinModel.ALEX, worn.skinModel)
            assertContentEquals(Files.readAllBytes(Path.of(saved.file)), Files.readAllBytes(Path.of(worn.skinFilePath!!)))

            // Picks a cape the profile owns but isn't wearing. Clicking its label makes it active,
            // and then the local cape path contains its id.
            val cape = assertNotNull(ms.profile).capes.first { !it.active }
            scene.click(cape.label!!)
            scene.until("the cape") { ms.profile?.activeCape?.id == cape.id }
            scene.until("the cape file") { app.accounts.activeAccount?.capeFilePath?.contains(cape.id) == true }

            scene.click("Switch")
            assertEquals(AppDialog.MANAGE_ACCOUNTS, app.dialog)
        }
        // Clearing the dialog keeps the check after Manage from passing on the value that the
        // Switch click left.
        app.dialog = null
        TestScene { SideColumn(app, emptyList(), null) }.use { it.click("Manage") }
        assertEquals(AppDialog.MANAGE_ACCOUNTS, app.dialog)

        TestScene { ManageAccountsDialog(app, onAdd = {}, onClose = {}) }.use { scene ->
            scene.click("Remove", near = "StubPlayer")
            scene.click("Really remove?")
        }
        // The removed account was the active one: the one left takes its place.
        assertEquals(listOf("Steve"), app.accounts.accounts.map { it.username })
        assertEquals("Steve", app.accounts.activeAccount?.username)
        // Removing the account also deletes its token from the vault.
        assertNull(app.services.tokenVault.read(account.id))
        // The shared Microsoft images stay for other profiles.
        assertTrue(Files.isRegularFile(AppPaths.skinsDir.resolve("microsoft").resolve("cape-${ms.profile!!.activeCape!!.id}.png")))
    }

    /** Follows the authorize page of a running browser sign-in as a browser would, until it is done. */
    private fun signInInBrowser() {
        val page = awaitState<SignInState.InBrowser>()
        get(assertNotNull(get(page.url).use { it.header("Location") })).close()
        assertEquals("StubPlayer", awaitState<SignInState.Done>().name)
    }

    /**
     * Polls until the state is of type T, which reified makes checkable. A Failed state fails the
     * test at once with its message instead of waiting out the timeout.
     */
    private inline fun <reified T : SignInState> awaitState(): T = Await.value("the sign-in to reach ${T::class.simpleName}") {
        when (val state = app.microsoft.state) {
            is T -> state
            is SignInState.Failed -> fail(state.message)
            else -> null
        }
    }

    private fun get(url: String) = browser.newCall(Request.Builder().url(url).build()).execute()

    companion object {
        // Redirects are not followed, so each Location header can be read and then requested
        // separately, in the order a browser would.
        private val browser = OkHttpClient.Builder().followRedirects(false).build()
        lateinit var app: AppController

        @JvmStatic
        @BeforeAll
        fun start() {
            // Runs once for the class before the ordered tests, so they all share this controller
            // and its saved state.
            app = TestHome.firstRun()
        }
    }
}
