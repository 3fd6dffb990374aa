package com.talsanix.app.ui.components

/**
 * No-op callback, private, so visible only within this file.
 */
private val EmptyModalAction: () -> Unit = {}
