package com.talsanix.core.hosting.net

/** The "Let friends join" advice: what to tell friends ([address]) or what to do next. */
data class NetworkVerdict(val title: String, val detail: String, val address: String?, val ok: Boolean)
