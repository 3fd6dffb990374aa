package com.talsanix.core.auth

/** The Microsoft tokens of one sign-in; [refreshToken] is what the token vault keeps. */
data class MsTokens(val accessToken: String, val refreshToken: String, val expiresInSeconds: Long)
