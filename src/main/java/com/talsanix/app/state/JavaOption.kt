package com.talsanix.app.state

/**
 * A Java runtime found by [JavaController.scan].
 */
data class JavaOption(val path: String, val version: String, val source: String)
