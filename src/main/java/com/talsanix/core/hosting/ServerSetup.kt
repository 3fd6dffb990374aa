package com.talsanix.core.hosting

import kotlinx.serialization.Serializable

/** Which server to install: a Minecraft version, plain or with a Fabric [loaderVersion]. */
@Serializable
data class ServerSetup(
    val minecraftVersion: String,
    val loader: ServerLoader,
    val loaderVersion: String? = null,
)
