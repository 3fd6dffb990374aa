package com.talsanix.core.auth

/**
 * A sign-in or profile failure whose [message] is shown to the user as it is. Any other exception
 * means the services couldn't be reached.
 */
sealed class AuthException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The build has no Microsoft client id. */
    class NotConfigured : AuthException("Microsoft sign-in isn't set up in this build.")

    /** The user stopped the sign-in or declined it. */
    class Cancelled : AuthException("Sign-in was cancelled.")

    /** The stored sign-in is gone or no longer accepted. */
    class SignInAgain(cause: Throwable? = null) :
        AuthException("Your Microsoft sign-in has expired. Sign in again.", cause)

    /** The Microsoft account has no Minecraft: Java Edition profile. */
    class NoProfile : AuthException("This Microsoft account doesn't own Minecraft: Java Edition.")

    /** Any other failure the services explained, such as a child account or an expired code. */
    class Refused(message: String, cause: Throwable? = null) : AuthException(message, cause)
}
