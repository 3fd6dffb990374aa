package com.talsanix.core.skin

import com.talsanix.core.model.SkinModel
import kotlinx.serialization.Serializable

/** A skin saved in the library; [file] is its path, [id] is its SHA-256. */
@Serializable
data class LibrarySkin(
    val id: String,
    val name: String,
    val file: String,
    val model: SkinModel,
    val sha256: String,
)
