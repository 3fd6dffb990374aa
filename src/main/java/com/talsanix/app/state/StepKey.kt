package com.talsanix.app.state

/** A first-run step, in the fixed wizard order. */
enum class StepKey(val label: String) {
    /**
     * Declaration order is the wizard order, so reordering entries reorders the wizard.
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
