package com.talsanix.core.system

/** A memory preset offered for the game. */
data class MemoryOption(val megabytes: Int, val label: String)
