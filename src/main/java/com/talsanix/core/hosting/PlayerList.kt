/*
 * Names each player list with the JSON file it lives in, inside the server folder.
 */
package com.talsanix.core.hosting

/** The server's player lists and the file each lives in. */
enum class PlayerList(val file: String) {
    WHITELIST("whitelist.json"),
    OPERATORS("ops.json"),
    BANNED("banned-players.json"),
}
