/*
 * Describes one saved account and derives from its fields whether a custom skin or cape applies.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

/** One account of accounts.json. Tokens are never stored here (see the token vault). */
@Serializable
data class LocalAccount(
    val id: String,
    val username: String,
    val isMicrosoft: Boolean = false,
    val minecraftUuid: String? = null,
    val needsSignIn: Boolean = false,
    val skinFilePath: String? = null,
    val skinModel: SkinModel = SkinModel.STEVE,
    val capeFilePath: String? = null,
    /** SHA-256 of the custom skin file. */
    val skinHash: String? = null,
    val capeHash: String? = null,
) {
    /**
     * Mirrors capeFilePath and is null when no cape is set.
     */
    val previewCapePath: String? get() = capeFilePath
    /**
     * A Microsoft account never counts as having a custom skin, even when a skin file is recorded
     * for it.
     */
    fun hasCustomSkin(): Boolean = !isMicrosoft && skinFilePath != null
    fun hasCustomCape(): Boolean = capeFilePath != null
}
