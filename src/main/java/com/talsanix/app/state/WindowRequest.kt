package com.talsanix.app.state

/**
 * A request to change the application window's state: minimize, restore or exit.
 */
enum class WindowRequest { MINIMIZE, RESTORE, EXIT }
