package com.talsanix.core.auth

/** A Minecraft services access token and when it runs out. Kept in memory only. */
data class GameSession(val accessToken: String, val expiresAtMillis: Long)
