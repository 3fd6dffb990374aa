package com.talsanix.core.vanilla

import java.io.IOException

/** A fetched file whose size or SHA-1 is not the one asked for (damaged download). */
class ChecksumMismatchException(message: String) : IOException(message)
