/*
 * Shares an account's skin and cape by comparing a record built from its current files with the
 * record last shared, kept in the state file. When they differ, it uploads the textures under
 * their hashes, deletes a row left under an old player UUID, and upserts the row. Only after all
 * remote calls succeed does it write the new record to the state file. A failure therefore leaves
 * the old record in place, and the next sync tries again. Every exception is turned into
 * Outcome.Failed.
 */
package com.talsanix.core.skin

import com.talsanix.core.auth.AuthHttp
import com.talsanix.core.auth.AuthResponse
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinModel
import com.talsanix.core.update.Sha256
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID

/**
 * Shares the account's skin and cape with other players of the in-game client, over Supabase.
 *
 * The contract, which [modConfig] hands to the in-game client:
 * - textures: storage bucket [BUCKET], object `<sha256>.png`, public at
 *   `<url>/storage/v1/object/public/skins/<sha256>.png`;
 * - one row per player in table [TABLE]: `player_uuid` (dashed; the key), `player_name`, `skin_sha256`,
 *   `skin_model` ("classic" or "slim"), `cape_sha256` (null: none), `updated_at`;
 * - every call sends the publishable key as `apikey` and as the bearer token.
 *
 * What was last shared per account is kept in [stateFile], so an unchanged skin is not sent again.
 */
class SkinShare(
    private val http: AuthHttp,
    private val supabaseUrl: String,
    private val publishableKey: String,
    private val stateFile: Path,
) {
    sealed class Outcome {
        data object Shared : Outcome()
        data object Removed : Outcome()
        data object Unchanged : Outcome()
        /**
         * reason is the exception's message, or its class name when the message is null.
         */
        class Failed(val reason: String) : Outcome()
    }

    /** What is shared for one account. */
    @Serializable
    data class Record(
        val playerUuid: String,
        val playerName: String,
        val skinSha256: String?,
        val capeSha256: String?,
        val model: String,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /** Shares (enabled) or withdraws (disabled) the account's skin and cape. Never throws. */
    @Synchronized
    fun sync(account: LocalAccount, enabled: Boolean): Outcome {
        // A blank URL means sharing is not configured: nothing is sent and the state file is left
        // alone.
        if (supabaseUrl.isBlank()) return Outcome.Unchanged
        return try {
            val state = load()
            val shared = state[account.id]
            if (!enabled) {
                if (shared == null) return Outcome.Unchanged
                // The row is deleted by the UUID recorded when it was shared, not the current one,
                // so a renamed offline player's old row still goes away.
                check(http.send("DELETE", "$rest?player_uuid=eq.${shared.playerUuid}", headers()))
                save(state - account.id)
                return Outcome.Removed
            }
            // A path that is set but no longer points at a regular file counts as no texture, so
            // the record gets a null hash.
            val skin = account.skinFilePath?.let { Path.of(it) }?.takeIf { Files.isRegularFile(it) }
            val cape = account.capeFilePath?.let { Path.of(it) }?.takeIf { Files.isRegularFile(it) }
            val record = Record(
                playerUuid(account),
                account.username,
                skin?.let { Sha256.of(it) },
                cape?.let { Sha256.of(it) },
                if (account.skinModel == SkinModel.ALEX) "slim" else "classic",
            )
            // Data-class equality compares all five fields. Changed file content changes the hash
            // and is sent again, while identical content returns without any network call.
            if (record == shared) return Outcome.Unchanged
            // Textures are uploaded before the row is written, so the row only names objects
            // already stored. x-upsert lets the same hash be uploaded again.
            if (skin != null) upload(skin, record.skinSha256!!)
            if (cape != null) upload(cape, record.capeSha256!!)
            // When the UUID changes, for example when a Minecraft UUID replaces the offline one,
            // the upsert below uses a new key. The old row would stay unless it is deleted here.
            if (shared != null && shared.playerUuid != record.playerUuid) {
                check(http.send("DELETE", "$rest?player_uuid=eq.${shared.playerUuid}", headers()))
            }
            val row = buildJsonObject {
                put("player_uuid", record.playerUuid)
                put("player_name", record.playerName)
                put("skin_sha256", record.skinSha256)
                put("skin_model", record.model)
                put("cape_sha256", record.capeSha256)
                // Instant.toString gives an ISO-8601 UTC time from this computer's clock.
                put("updated_at", Instant.now().toString())
            }
            // With on_conflict=player_uuid and merge-duplicates, PostgREST updates an existing row
            // for the player instead of failing.
            check(
                http.send(
                    "POST", "$rest?on_conflict=player_uuid",
                    headers() + ("Prefer" to "resolution=merge-duplicates,return=minimal"),
                    row.toString().toByteArray(), "application/json",
                ),
            )
            // The state is saved only after every request above succeeded.
            save(state + (account.id to record))
            Outcome.Shared
        } catch (e: Exception) {
            // This also catches a state file that can't be decoded and a minecraftUuid that
            // UUID.fromString rejects.
            Outcome.Failed(e.message ?: e::class.java.simpleName)
        }
    }

    /**
     * trimEnd('/') keeps a trailing slash in the configured URL from doubling the separator.
     */
    private val rest get() = "${supabaseUrl.trimEnd('/')}/rest/v1/$TABLE"

    /**
     * Uploads go to the authenticated object path. The public read path in modConfig differs only
     * by the public segment.
     */
    private fun upload(file: Path, sha256: String) = check(
        http.send(
            "POST", "${supabaseUrl.trimEnd('/')}/storage/v1/object/$BUCKET/$sha256.png",
            headers() + ("x-upsert" to "true"), Files.readAllBytes(file), "image/png",
        ),
    )

    private fun headers() = mapOf("apikey" to publishableKey, "Authorization" to "Bearer $publishableKey")

    /**
     * Throwing here is what lets sync's catch turn a non-OK response into Outcome.Failed.
     */
    private fun check(response: AuthResponse) {
        if (!response.ok) throw IOException("the sharing service answered HTTP ${response.status}")
    }

    /** The UUID the game knows the player by: the Minecraft one, or the offline-mode one from the name. */
    private fun playerUuid(account: LocalAccount): String =
        account.minecraftUuid?.let { UUID.fromString(it.replaceFirst(DASHLESS, "$1-$2-$3-$4-$5")).toString() }
            ?: UUID.nameUUIDFromBytes("OfflinePlayer:${account.username}".toByteArray(Charsets.UTF_8)).toString()

    /**
     * The state maps local account ids to the record last shared. A missing file means nothing has
     * been shared yet.
     */
    private fun load(): Map<String, Record> =
        if (Files.exists(stateFile)) json.decodeFromString(Files.readString(stateFile)) else emptyMap()

    private fun save(state: Map<String, Record>) {
        stateFile.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The temporary file sits next to the state file, so the atomic move below stays within
        // one folder.
        val tmp = stateFile.resolveSibling(stateFile.fileName.toString() + ".tmp")
        Files.writeString(tmp, json.encodeToString(state))
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        /**
         * modConfig and the requests share TABLE and BUCKET, so the launcher and the in-game
         * client address the same table and bucket.
         */
        const val TABLE = "shared_skins"
        const val BUCKET = "skins"
        /**
         * Matches exactly 32 hex digits, split 8-4-4-4-12, so replaceFirst adds the dashes. For
         * example, 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
         * A UUID that already has dashes does not match and is passed on unchanged.
         */
        private val DASHLESS = Regex("^(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})$")

        /** The in-game client's `skin-sync.json`: where the shared skins are and how to read them. */
        fun modConfig(supabaseUrl: String, publishableKey: String): String = Json { prettyPrint = true }.encodeToString(
            buildJsonObject {
                put("supabaseUrl", supabaseUrl)
                put("publishableKey", publishableKey)
                put("table", TABLE)
                // The base ends with a slash, so the client only appends "<sha256>.png".
                put("textureBaseUrl", "${supabaseUrl.trimEnd('/')}/storage/v1/object/public/$BUCKET/")
            },
        )
    }
}
