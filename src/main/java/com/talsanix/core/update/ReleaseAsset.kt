package com.talsanix.core.update

import kotlinx.serialization.Serializable

/** One platform's download of a release. */
@Serializable
data class ReleaseAsset(val url: String, val size: Long, val sha256: String)
