package com.talsanix.core.install

import java.io.IOException

/** A web answer outside 2xx. */
class HttpStatusException(val status: Int, val url: String) : IOException("HTTP $status from $url")
