package com.talsanix.app.state

/** A hosting step, in the fixed order of the progress dialog. */
enum class StepKey(val label: String) {
    /**
     * Declaration order is the dialog order, so reordering entries reorders the dialog.
     */
    BACKUP("Back up the world"),
    COPY("Copy the world for the server"),
    SERVER("Get the official server"),
    MODS("Choose server-side mods"),
    JAVA("Get Java for the server"),
    PLAYIT("Connect the playit.gg tunnel"),
    MANAGER("Start the background manager"),
    START("Start Minecraft server"),
    PORT("Open the router port"),
}
