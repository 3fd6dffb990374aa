package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsanix.app.AppPaths
import com.talsanix.app.AppServices
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinModel
import com.talsanix.core.skin.LibrarySkin
import com.talsanix.core.skin.SkinFiles
import com.talsanix.core.skin.SkinLibrary
import com.talsanix.core.update.Sha256
import java.awt.FileDialog
import java.awt.Frame
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class AccountsController(private val services: AppServices) {
    // ---- Accounts --------------------------------------------------------------------
    var accounts by mutableStateOf<List<LocalAccount>>(emptyList()); private set
    var activeAccountId by mutableStateOf<String?>(null); private set
    var skinMessage by mutableStateOf<String?>(null); private set

    /** Bumped after every skin or cape action, so views depending on skins can reload. */
    var skinRevision by mutableStateOf(0); private set

    // ---- Skin library ----------------------------------------------------------------
    private val library = SkinLibrary(AppPaths.skinsDir.resolve("library"))
    /**
     * Read once here; every library mutation reassigns this list.
     */
    var librarySkins by mutableStateOf(library.list()); private set

    /**
     * The skin change held back for the Microsoft credentials sheet.
     * Set through [proposeOfficial].
     */
    var pendingOfficialSkin by mutableStateOf<PendingSkin?>(null)

    fun useFromLibrary(entry: LibrarySkin) = withSkinErrors {
        val path = Path.of(entry.file)
        // With no active account activeIsMicrosoft is false, so this returns false and the null
        // check below ends the action.
        if (proposeOfficial(path, entry.name, entry.model == SkinModel.ALEX)) return@withSkinErrors
        val account = activeAccount ?: return@withSkinErrors
        val stored = copyInto(AppPaths.skinsDir, account.id, Path.of(entry.file))
        services.accountService.setCustomSkin(
            account.id, stored.toString(), Sha256.of(stored), entry.model
        )
    }

    /** Save straight to the library without applying as the active skin. */
    fun saveDownloaded(file: Path, name: String) = withSkinErrors {
        library.add(file, name); librarySkins = library.list()
    }

    val activeAccount: LocalAccount? get() = accounts.firstOrNull { it.id == activeAccountId }

    /** True when the active account signs in with Microsoft. */
    private val activeIsMicrosoft: Boolean get() = activeAccount?.isMicrosoft == true

    /**
     * Holds a skin change for the Microsoft credentials sheet.
     *
     * Returns false, writing nothing, when the active account is not Microsoft: the caller
     * then applies the change itself.
     */
    private fun proposeOfficial(file: Path, name: String, slim: Boolean): Boolean {
        if (!activeIsMicrosoft) return false
        // Validate before holding the file for the sheet.
        SkinFiles.validateSkin(file)
        // Holding the file only records it. No copy is made and the account service is not called.
        pendingOfficialSkin = PendingSkin(file, name, slim)
        return true
    }

    fun addToLibrary() = withSkinErrors {
        val picked = choosePng("Add a skin to your library (64×64 PNG)") ?: return@withSkinErrors
        library.add(picked, picked.fileName.toString().removeSuffix(".png"))
        librarySkins = library.list()
    }

    fun removeFromLibrary(id: String) { library.remove(id); librarySkins = library.list() }

    /** True if this file is already saved in the library — by content, not by name. */
    fun inLibrary(file: Path): Boolean {
        // An unreadable file counts as not in the library.
        val sha = runCatching { Sha256.of(file) }.getOrNull() ?: return false
        return librarySkins.any { it.sha256 == sha }
    }

    fun bumpSkins() { skinRevision++ }

    fun reportSkinMessage(message: String?) {
        skinMessage = message
        skinRevision++
    }

    fun refresh() {
        val state = services.accountService.state()
        accounts = state.accounts
        // Falls back to the first account when none is marked active. It stays null when there are
        // no accounts.
        activeAccountId = state.activeAccountId ?: state.accounts.firstOrNull()?.id
    }

    // ---- Account operations ----------------------------------------------------------

    /** Returns an error message, or null if the username is usable. */
    fun usernameError(name: String): String? = when {
        // Checks run in order, so an empty name gets its own message rather than the length one.
        // For example, "ab" gives "At least 3 characters".
        name.isEmpty() -> "Enter a username"
        name.length < MIN_NAME -> "At least $MIN_NAME characters"
        name.length > MAX_NAME -> "At most $MAX_NAME characters"
        !name.matches(Regex("^[A-Za-z0-9_]+$")) -> "Only letters, numbers and _"
        // Names differing only in case count as duplicates.
        accounts.any { it.username.equals(name, ignoreCase = true) } -> "You already have this account"
        else -> null
    }

    fun create(username: String): LocalAccount {
        // Invalid names are rejected before the service is called, with the same message as the
        // form shows.
        usernameError(username)?.let { throw IllegalArgumentException(it) }
        return services.accountService.create(username).also {
            services.accountService.setActive(it.id); services.log.add("Added account $username"); refresh()
        }
    }

    fun activate(accountId: String) { services.accountService.setActive(accountId); refresh() }

    fun delete(accountId: String) {
        // The lookup uses the cached list, so an unknown id returns without touching the service.
        val account = accounts.firstOrNull { it.id == accountId } ?: return
        // File and token cleanup are best effort; their failures never block removing the account.
        // A Microsoft account's images are downloads that other profiles may share (a cape file is
        // named by cape id), so they stay.
        if (!account.isMicrosoft) {
            account.skinFilePath?.let { runCatching { Files.deleteIfExists(Path.of(it)) } }
            account.capeFilePath?.let { runCatching { Files.deleteIfExists(Path.of(it)) } }
        }
        runCatching { services.tokenVault.remove(accountId) }
        services.accountService.delete(accountId)
        services.log.add("Removed account ${account.username}"); refresh()
    }

    // ---- Account-level skin actions ---------------------------------------------------

    fun uploadSkin() = withSkinErrors {
        val account = activeAccount ?: return@withSkinErrors
        val source = choosePng("Choose a skin (64×64 PNG)") ?: return@withSkinErrors
        val image = SkinFiles.validateSkin(source)
        val model = SkinFiles.detectModel(image)
        // Also keep the skin in the library; a failure there doesn't stop the upload.
        runCatching { library.add(source, source.fileName.toString().removeSuffix(".png")) }
        // Re-read even when the add failed, so the list matches what is on disk.
        librarySkins = library.list()
        val name = source.fileName.toString().removeSuffix(".png")
        if (proposeOfficial(source, name, model == SkinModel.ALEX)) return@withSkinErrors
        val stored = copyInto(AppPaths.skinsDir, account.id, source)
        services.accountService.setCustomSkin(account.id, stored.toString(), Sha256.of(stored), model)
    }

    fun useDownloadedCape(file: Path) = withSkinErrors {
        val account = activeAccount ?: return@withSkinErrors
        SkinFiles.validateCape(file)
        val stored = copyInto(AppPaths.capesDir, account.id, file)
        services.accountService.setCustomCape(account.id, stored.toString(), Sha256.of(stored))
    }

    fun useDownloaded(file: Path, name: String, slim: Boolean?) = withSkinErrors {
        val account = activeAccount ?: return@withSkinErrors
        val image = SkinFiles.validateSkin(file)
        // An explicit slim flag wins; null falls back to detecting the model from the image.
        val model = slim?.let { if (it) SkinModel.ALEX else SkinModel.STEVE } ?: SkinFiles.detectModel(image)
        // Save it to the library too; a failure there is ignored.
        runCatching { library.add(file, name) }
        librarySkins = library.list()
        // A Microsoft account goes through the credentials sheet instead of a local copy.
        if (proposeOfficial(file, name, model == SkinModel.ALEX)) return@withSkinErrors
        val stored = copyInto(AppPaths.skinsDir, account.id, file)
        services.accountService.setCustomSkin(account.id, stored.toString(), Sha256.of(stored), model)
        services.log.add("Now wearing skin \"$name\"")
    }

    fun uploadCape() = withSkinErrors {
        val account = activeAccount ?: return@withSkinErrors
        val source = choosePng("Choose a cape (64×32 PNG)") ?: return@withSkinErrors
        SkinFiles.validateCape(source)
        val stored = copyInto(AppPaths.capesDir, account.id, source)
        services.accountService.setCustomCape(account.id, stored.toString(), Sha256.of(stored))
    }

    fun resetSkin() = withSkinErrors {
        val account = activeAccount ?: return@withSkinErrors
        // Unlike delete, a failed file removal here aborts the reset and is reported as a skin
        // message.
        account.skinFilePath?.let { Files.deleteIfExists(Path.of(it)) }
        services.accountService.resetSkin(account.id)
    }

    fun resetCape() = withSkinErrors {
        val account = activeAccount ?: return@withSkinErrors
        account.capeFilePath?.let { Files.deleteIfExists(Path.of(it)) }
        services.accountService.resetCape(account.id)
    }

    /**
     * Flips between Steve and Alex. For a Microsoft account the change is proposed as an
     * official skin change with the current skin file; otherwise it is set locally.
     */
    fun setModel(model: SkinModel) = withSkinErrors {
        val account = activeAccount ?: return@withSkinErrors
        val current = account.skinFilePath?.let { Path.of(it) }
        if (account.isMicrosoft) {
            // With no stored skin file a Microsoft account gets no change, and nothing is
            // proposed.
            if (current != null) proposeOfficial(current, "your current skin", model == SkinModel.ALEX)
        } else {
            services.accountService.setSkinModel(account.id, model)
        }
    }

    /**
     * Success clears skinMessage; an IllegalArgumentException or IOException becomes the message
     * instead. Either way the state is refreshed and skinRevision bumped. Any other exception
     * propagates and skips both.
     */
    private fun withSkinErrors(block: () -> Unit) {
        skinMessage = try { block(); null } catch (e: IllegalArgumentException) { e.message } catch (e: IOException) { "Couldn't read that file: ${e.message}" }
        refresh(); skinRevision++
    }

    /**
     * Each account keeps exactly one file per directory, named "<accountId>.png", so a new upload
     * overwrites the previous one. The hash is then taken from this stored copy.
     */
    private fun copyInto(dir: Path, accountId: String, source: Path): Path {
        Files.createDirectories(dir)
        val destination = dir.resolve("$accountId.png")
        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING)
        return destination
    }

    private fun choosePng(title: String): Path? {
        // FileDialog is modal, so showing it blocks until the user picks or cancels.
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply { file = "*.png"; isVisible = true }
        // A cancelled dialog leaves file null, and that ends the calling action quietly.
        val name = dialog.file ?: return null
        return Path.of(dialog.directory, name)
    }

    init { refresh() }

    private companion object {
        const val MIN_NAME = 3
        const val MAX_NAME = 16
    }
}
