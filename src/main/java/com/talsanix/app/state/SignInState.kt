package com.talsanix.app.state

/** UI-facing progress of the full sign-in flow. */
sealed interface SignInState {
    /**
     * Nothing started yet; no URL or code is pending.
     */
    data object Idle : SignInState
    data class InBrowser(val url: String) : SignInState     // waiting on the sign-in page
    data class EnterCode(val code: String, val uri: String) : SignInState // device-code fallback
    data class Working(val step: String) : SignInState      // "Getting your name…" etc.
    data class Failed(val message: String) : SignInState
    /**
     * [name] is the name shown once sign-in completes.
     */
    data class Done(val name: String) : SignInState
}
