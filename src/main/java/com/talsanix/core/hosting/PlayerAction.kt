/*
 * Binds each player action to the console command prefix that PlayerAdmin.command puts before a
 * checked player name.
 */
package com.talsanix.core.hosting

/** What the players panel can do to a player; each maps to one server command. */
enum class PlayerAction(val command: String) {
    WHITELIST_ADD("whitelist add"),
    WHITELIST_REMOVE("whitelist remove"),
    OP("op"),
    DEOP("deop"),
    KICK("kick"),
}
