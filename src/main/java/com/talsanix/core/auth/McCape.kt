package com.talsanix.core.auth

/** A cape the player owns; [label] is its alias, when the service gives one. */
data class McCape(val id: String, val url: String, val active: Boolean, val label: String?)
