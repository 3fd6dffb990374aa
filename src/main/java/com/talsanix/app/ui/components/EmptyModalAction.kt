package com.talsanix.app.ui.components

/**
 * No-op callback: the click handler of a dialog card, so clicks on it do not reach the scrim.
 */
internal val EmptyModalAction: () -> Unit = {}
