package com.talsanix.core.auth

/** A finished sign-in: the player profile, the (possibly rotated) refresh token and the game session. */
data class SignInResult(val profile: McProfile, val refreshToken: String, val session: GameSession)
