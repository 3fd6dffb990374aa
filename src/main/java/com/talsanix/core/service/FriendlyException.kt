package com.talsanix.core.service

/** A failure that already knows how to explain itself to the user. */
class FriendlyException(val error: FriendlyError, cause: Throwable? = null) : Exception(error.message, cause)
