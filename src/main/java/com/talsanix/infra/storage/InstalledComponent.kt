package com.talsanix.infra.storage

import kotlinx.serialization.Serializable

/** One installed client component of installed-components.json; [files] are absolute paths. */
@Serializable
data class InstalledComponent(val id: String, val version: String, val sha256: String, val files: List<String>)
