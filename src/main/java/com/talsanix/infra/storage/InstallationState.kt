package com.talsanix.infra.storage

import kotlinx.serialization.Serializable

/** All of installed-components.json. */
@Serializable
data class InstallationState(val components: List<InstalledComponent> = emptyList())
