/*
 * Runs Microsoft sign-in either through a browser with a loopback redirect and PKCE, or through a
 * device code that is polled, on an IO coroutine scope, and publishes progress through
 * Compose-observable state. Successful tokens become a saved local account: the refresh token goes
 * to the vault and the game session to an in-memory map keyed by account id. credentialsFor reuses
 * that session or refreshes it from the vault, and the profile actions build on it in background
 * coroutines that save whatever profile the service returns. Every new sign-in starts with cancel,
 * whose attempt bump makes only the newest attempt's outcome reach state.
 */
package com.talsanix.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsanix.app.AppPaths
import com.talsanix.app.AppServices
import com.talsanix.app.BuildInfo
import com.talsanix.core.auth.AuthException
import com.talsanix.core.auth.GameSession
import com.talsanix.core.auth.LoopbackReceiver
import com.talsanix.core.auth.McProfile
import com.talsanix.core.auth.MsTokens
import com.talsanix.core.auth.Pkce
import com.talsanix.core.auth.SignInResult
import com.talsanix.core.launch.LaunchCredentials
import com.talsanix.core.model.LocalAccount

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Microsoft sign-in and Minecraft profiles.
 */
class MicrosoftAccounts(
    private val services: AppServices,
    private val accounts: AccountsController,
) {

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the scope, so later
     * sign-ins and profile actions can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val auth = services.microsoft

    /**
     * The current sign-in job and its receiver are kept here so cancel can stop both from outside
     * the coroutine.
     */
    private var job: Job? = null
    private var receiver: LoopbackReceiver? = null

    /** Bumped on every attempt, so a cancelled sign-in can't come back and win. */
    @Volatile
    private var attempt = 0

    /**
     * Sessions live only in memory. After a restart each account refreshes from its vault token on
     * first use. Profile actions and sign-ins read and write them from IO threads at once.
     */
    private val sessions = ConcurrentHashMap<String, GameSession>()

    /** Whether Microsoft sign-in is configured. */
    val configured: Boolean get() = auth.configured

    /**
     * Written from IO threads and read by the interface, which recomposes on each change.
     */
    var state: SignInState by mutableStateOf(SignInState.Idle)
        private set

    /**
     * Set by save to the last profile returned by sign-in, refresh or a profile action.
     */
    var profile: McProfile? by mutableStateOf(null)
        private set

    /**
     * Because cancel bumps attempt, a coroutine still finishing afterwards cannot overwrite this
     * Idle.
     */
    fun reset() {
        cancel()
        state = SignInState.Idle
    }

    fun stop() = reset()

    /** Signs in through the user's browser, with a loopback redirect back. */
    fun signInWithBrowser() {
        // Stops any earlier attempt first, so only one receiver and one job exist at a time.
        cancel()
        state = SignInState.Working("Opening Microsoft sign-in…")
        job = scope.launch {
            signIn {
                val pkce = Pkce.create()
                // This local shadows the state property, which is why the property is written
                // through this@MicrosoftAccounts below.
                val state = Pkce.randomToken() // also the CSRF token
                val receiver = LoopbackReceiver()
                this@MicrosoftAccounts.receiver = receiver

                // use closes the receiver when the block ends, whether by success, failure or
                // cancellation.
                receiver.use {
                    val url = auth.authorizeUrl(it.redirectUri, pkce, state)
                    this@MicrosoftAccounts.state = SignInState.InBrowser(url)
                    openBrowser(url)

                    // Waits for the redirect, given the same token that went into the authorize
                    // URL.
                    val code = it.await(state)
                    this@MicrosoftAccounts.state = SignInState.Working("Signing in to Microsoft…")
                    auth.redeemCode(code, pkce, it.redirectUri)
                }
            }
        }
    }

    /**
     * Signs in with a device code that the user enters on Microsoft's page,
     * polling until the sign-in goes through or is cancelled.
     */
    fun signInWithCode() {
        cancel()
        state = SignInState.Working("Getting a sign-in code…")
        
        job = scope.launch {
            signIn {
                val code = auth.startDeviceCode()
                // No local shadows state here, so this writes the property directly.
                state = SignInState.EnterCode(
                    code.userCode,
                    code.verificationUri,
                )
                
                // Each pass waits the service's interval before polling, and a null poll result
                // means keep polling; with an interval of 5 the wait is 5 × 1000 = 5000 ms. Once
                // tokens arrive, the next pass ends the loop.
                var tokens: MsTokens? = null
                var keepPolling = true
                while (keepPolling && isActive) {
                    if (tokens != null) {
                        keepPolling = false
                    } else {
                        delay(code.intervalSeconds * MILLIS_PER_SECOND)
                        tokens = auth.pollDeviceCode(code)
                    }
                }
                
                // Reached without tokens only when the job stopped being active; the thrown
                // Cancelled is handled in signIn like any other AuthException.
                tokens ?: throw AuthException.Cancelled()
            }
        }
    }

    fun cancel() {
        // Any running signIn now holds a stale attempt number, so its outcome is dropped.
        attempt++
        runCatching { receiver?.close() }
        receiver = null
        job?.cancel()
        job = null
    }

    /**
     * Credentials for a launch, refreshing the session when it is about to
     * run out.
     */
    fun credentialsFor(account: LocalAccount): LaunchCredentials? {
        // Non-Microsoft accounts get null, which the profile actions below turn into an exception
        // inside background.
        if (!account.isMicrosoft) return null
        // A session expiring in 5 minutes is inside the 10-minute margin and gets refreshed; one
        // with 15 minutes left is reused. With no session in memory, refresh runs too.
        val session = sessions[account.id]
            ?.takeIf { it.expiresAtMillis - System.currentTimeMillis() > REFRESH_MARGIN_MS }
            ?: refresh(account).session

        // An account without a stored Minecraft UUID cannot launch and is asked to sign in again.
        return LaunchCredentials(
            session.accessToken,
            account.minecraftUuid ?: throw AuthException.SignInAgain(),
            BuildInfo.msClientId,
        )
    }

    /** Pulls the profile so the interface can show the current skin and cape. */
    fun loadProfile(account: LocalAccount) {
        background("Loading your Minecraft profile") {
            val credentials = credentialsFor(account)!!
            save(auth.profiles.profile(credentials.accessToken) ?: throw AuthException.NoProfile())
        }
    }

    /**
     * onDone is called only if the upload and save both succeed.
     */
    fun uploadSkin(account: LocalAccount, file: Path, slim: Boolean, onDone: () -> Unit = {}) {
        background("Changing your skin", onDone) {
            val credentials = credentialsFor(account)!!
            save(auth.profiles.uploadSkin(credentials.accessToken, file, slim))
        }
    }

    fun resetSkin(account: LocalAccount) {
        background("Resetting your skin") {
            val credentials = credentialsFor(account)!!
            save(auth.profiles.resetSkin(credentials.accessToken))
        }
    }

    fun showCape(account: LocalAccount, capeId: String) {
        background("Changing your cape") {
            val credentials = credentialsFor(account)!!
            save(auth.profiles.showCape(credentials.accessToken, capeId))
        }
    }

    fun hideCape(account: LocalAccount) {
        background("Hiding your cape") {
            val credentials = credentialsFor(account)!!
            save(auth.profiles.hideCape(credentials.accessToken))
        }
    }

    /**
     * Removes the vault token, the in-memory session and the account itself, so no later refresh
     * can revive it.
     */
    fun signOut(account: LocalAccount) {
        services.tokenVault.remove(account.id)
        sessions.remove(account.id)
        accounts.delete(account.id)
    }

    // ─── Internals ────────────────────────────────────────────────────────────

    private suspend fun signIn(obtainTokens: suspend () -> MsTokens) {
        // Snapshot of the attempt number, compared at the end to decide whether this outcome still
        // applies.
        val mine = attempt
        val outcome = try {
            if (!auth.configured) throw AuthException.NotConfigured()
            val tokens = obtainTokens()
            state = SignInState.Working("Checking your Minecraft account…")
            val result = auth.completeSignIn(tokens)
            val account = persist(result)
            services.log.add("Signed in to Microsoft as ${account.username}")
            SignInState.Done(account.username)
        } catch (t: AuthException) {
            SignInState.Failed(t.message.orEmpty())
        } catch (e: CancellationException) {
            SignInState.Idle
        } catch (t: Exception) {
            // The log keeps the cause; the user gets a general message.
            services.log.add("Microsoft sign-in failed: ${t::class.java.simpleName}: ${t.message}")
            SignInState.Failed("Couldn't reach Microsoft or Minecraft services. Check your connection and try again.")
        }
        // A newer attempt or a cancel has changed attempt, so this stale outcome is discarded.
        if (mine == attempt) state = outcome
    }

    private fun refresh(account: LocalAccount): SignInResult {
        // With no refresh token stored, the account is flagged as needing sign-in before the error
        // is thrown.
        val refreshToken = services.tokenVault.read(account.id)
            ?: throw needsSignIn(account)
        val result = try {
            auth.refreshSignIn(refreshToken)
        } catch (t: AuthException.SignInAgain) {
            throw needsSignIn(account, t)
        }
        // Stores the refresh token and session from this refresh, replacing the previous ones.
        persist(result)
        return result
    }

    /**
     * Flags the account and reloads the list, then returns the exception for the caller to throw.
     */
    private fun needsSignIn(account: LocalAccount, cause: Throwable? = null): AuthException {
        services.accountService.setNeedsSignIn(account.id, true)
        accounts.refresh()
        return AuthException.SignInAgain(cause)
    }

    private fun persist(result: SignInResult): LocalAccount {
        // The refresh token goes to the vault, the session stays in memory.
        val account = save(result.profile)
        // Runs after save because the account id used as the vault key comes from the upsert.
        services.tokenVault.write(account.id, result.refreshToken)
        sessions[account.id] = result.session
        return account
    }

    private fun save(profile: McProfile): LocalAccount {
        val skin = profile.activeSkin
        // The skin file name carries both profile and skin ids, so a changed skin gets a new file;
        // cape files are named by cape id alone.
        val skinPath = skin?.let { cache("skin-${profile.id}-${it.id}.png", it.url) }
        val capePath = profile.activeCape?.let { cache("cape-${it.id}.png", it.url) }

        val account = services.accountService.upsertMicrosoft(
            profile.id,
            profile.name,
            skinPath,
            skin?.slim == true,
            capePath,
        )
        this.profile = profile
        accounts.refresh()
        accounts.bumpSkins()
        return account
    }

    /**
     * An existing file is reused without downloading again. Any failure gives null, and the
     * account is then saved without that image path.
     */
    private fun cache(name: String, url: String): String? {
        val target = AppPaths.skinsDir.resolve("microsoft").resolve(name)
        return runCatching {
            if (!Files.isRegularFile(target)) services.authHttp.download(url, target)
            target.toString()
        }.getOrNull()
    }

    private fun background(title: String, onDone: () -> Unit = {}, work: () -> Unit) {
        scope.launch {
            // On success null is passed on as the message; on failure the exception message is
            // used, or the title when it has none.
            val error = try {
                work()
                null
            } catch (e: Exception) {
                e.message ?: title
            }
            accounts.reportSkinMessage(error)
            // onDone runs only when the work went through.
            if (error == null) onDone()
        }
    }

    private fun openBrowser(url: String) = com.talsanix.app.ui.pages.browse(url)

    private companion object {
        const val MILLIS_PER_SECOND = 1000L
        /** Refresh this long before a session actually expires. */
        const val REFRESH_MARGIN_MS = 10 * 60 * 1000L
    }
}
