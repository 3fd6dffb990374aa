package com.talsanix.core.service

import com.talsanix.core.model.LaunchProfile
import kotlinx.serialization.Serializable

/** All of profiles.json. */
@Serializable
data class ProfileState(val profiles: List<LaunchProfile> = emptyList())
