package com.talsanix.core.vanilla

import java.io.IOException

/** The Mojang Java runtime index has no such runtime for this computer. */
class RuntimeUnavailableException(message: String) : IOException(message)
