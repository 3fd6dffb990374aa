package com.talsanix.core.service

import com.talsanix.core.launch.LaunchCredentials
import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.LocalAccount
import java.nio.file.Path

/**
 * One launch. [manifest] is the signed client manifest (a URL or a local path), read only for the
 * launcher's own client; [gameLogFile] set sends the game's output to that file instead of the log;
 * [credentials] null plays offline.
 */
data class PlayRequest(
    val profile: LaunchProfile,
    val account: LocalAccount,
    val manifest: String,
    val repair: Boolean = false,
    val gameLogFile: Path? = null,
    val quickJoinServer: String? = null,
    val quickJoinWorld: String? = null,
    val credentials: LaunchCredentials? = null,
    val skipChecks: Boolean = false,
    val boosted: Boolean = false,
)
