package com.talsanix.core.launch

/** A signed-in session for one launch: the game token, the player's UUID and the client id it was issued to. */
data class LaunchCredentials(val accessToken: String, val uuid: String, val clientId: String)
